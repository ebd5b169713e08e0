package cn.fensadex.common;

import java.util.Map;

import org.json.JSONObject;

// Gives its children when the name condition is truthy, otherwise what its next branch gives.
class IfNode extends RootNode {

	private Expression condition;
	private IfNode branch;


	IfNode(TemplateEngine parser) {
		super(parser);
	}


	@Override
	public void appendTo(JSONObject model, StringBuilder sb) {
		render(model, sb);
	}


	void render(JSONObject model, StringBuilder sb) {
		if ( test(model) ) {
			super.appendTo(model, sb);
		}
		else if ( this.branch != null ) {
			this.branch.render(model, sb);
		}
	}


	boolean test(JSONObject model) {
		return Filter.truthy(this.condition.evaluate(model));
	}


	// The else or elseif that follows; only one per node.
	boolean addBranch(TemplateNode node) {
		if ( this.branch != null ) {
			return false;
		}
		this.branch = (IfNode) node;
		return true;
	}


	@Override
	public boolean loadAttributes(Map<String, String> attributes) {
		this.condition = this.parser.parseValue(attributes.get("name"), false);
		return this.condition != null;
	}


	@Override
	public int getType() {
		return 5;
	}

}
