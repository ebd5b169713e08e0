package cn.fensadex.common;

import java.util.Map;

import org.json.JSONObject;

// Gives the template named by name rendered with the same data, or nothing if that fails.
class IncludeNode extends RootNode {

	private String name;


	IncludeNode(TemplateEngine parser) {
		super(parser);
	}


	@Override
	public void appendTo(JSONObject model, StringBuilder sb) {
		String s = this.parser.render(this.name, model.toString());
		if ( s != null ) {
			sb.append(s);
		}
	}


	@Override
	public boolean isCollecting() {
		return false;
	}


	@Override
	public boolean loadAttributes(Map<String, String> attributes) {
		this.name = attributes.get("name");
		return this.name != null;
	}


	@Override
	public int getType() {
		return 3;
	}

}
