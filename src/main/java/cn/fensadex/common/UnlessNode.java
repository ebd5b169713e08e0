package cn.fensadex.common;

import org.json.JSONObject;

// Gives its children when the name condition is not truthy, otherwise what its next branch gives.
class UnlessNode extends IfNode {

	UnlessNode(TemplateEngine parser) {
		super(parser);
	}


	@Override
	boolean test(JSONObject model) {
		return !super.test(model);
	}

}
