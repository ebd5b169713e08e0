package cn.fensadex.common;

import java.util.Map;

import org.json.JSONObject;

// Gives its children with the object named by name as their data, or nothing if there is none.
class NavigateNode extends RootNode {

	private String name;


	NavigateNode(TemplateEngine parser) {
		super(parser);
	}


	@Override
	public void appendTo(JSONObject model, StringBuilder sb) {
		Object data = Expression.lookup(model, this.name);
		if ( data instanceof JSONObject ) {
			super.appendTo((JSONObject) data, sb);
		}
	}


	@Override
	public boolean loadAttributes(Map<String, String> attributes) {
		this.name = attributes.get("name");
		return this.name != null;
	}


	@Override
	public int getType() {
		return 7;
	}

}
