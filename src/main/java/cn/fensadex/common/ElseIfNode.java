package cn.fensadex.common;

import org.json.JSONObject;

// An if's branch: gives nothing itself; the if gives its children when reached and its condition holds.
class ElseIfNode extends IfNode {

	ElseIfNode(TemplateEngine parser) {
		super(parser);
	}


	@Override
	public void appendTo(JSONObject model, StringBuilder sb) {
	}

}
