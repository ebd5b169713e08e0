package cn.fensadex.common;

import java.util.Map;

import org.json.JSONObject;

// An if's last branch: gives nothing itself; the if gives its children when no condition held.
class ElseNode extends IfNode {

	ElseNode(TemplateEngine parser) {
		super(parser);
	}


	@Override
	public void appendTo(JSONObject model, StringBuilder sb) {
	}


	@Override
	boolean test(JSONObject model) {
		return true;
	}


	@Override
	boolean addBranch(TemplateNode node) {
		return false;
	}


	// Takes no attributes; the parser may hand it those of an earlier tag.
	@Override
	public boolean loadAttributes(Map<String, String> attributes) {
		return true;
	}

}
