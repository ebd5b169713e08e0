package cn.fensadex.common;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Gives its children once per item of the array named by name, with the item as data if an object, else the outer data.
class LoopNode extends RootNode {

	private String name;


	LoopNode(TemplateEngine parser) {
		super(parser);
	}


	@Override
	public void appendTo(JSONObject model, StringBuilder sb) {
		Object list = Expression.lookup(model, this.name);
		if ( list instanceof JSONArray ) {
			for ( int i = 0; i < ((JSONArray) list).length(); i++ ) {
				Object item = ((JSONArray) list).opt(i);
				super.appendTo((item instanceof JSONObject) ? (JSONObject) item : model, sb);
			}
		}
	}


	@Override
	public boolean loadAttributes(Map<String, String> attributes) {
		this.name = attributes.get("name");
		return this.name != null;
	}


	@Override
	public int getType() {
		return 6;
	}

}
