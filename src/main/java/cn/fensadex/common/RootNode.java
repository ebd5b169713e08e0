/*
 * Keeps an ordered list of child nodes, each pointed back to this node as parent when added, and
 * renders by appending every child's output with the same data.
 */
package cn.fensadex.common;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

// Gives its children's output in order: the top of a parsed template, and the base of the other nodes.
class RootNode implements TemplateNode {

	final TemplateEngine parser;
	private final ArrayList<TemplateNode> children = new ArrayList<TemplateNode>();
	private TemplateNode parent;


	RootNode(TemplateEngine parser) {
		this.parser = parser;
	}


	@Override
	public void addChild(TemplateNode child) {
		child.setParent(this);
		this.children.add(child);
	}


	@Override
	public void appendTo(JSONObject model, StringBuilder sb) {
		for ( TemplateNode child : this.children ) {
			child.appendTo(model, sb);
		}
	}


	@Override
	public boolean isCollecting() {
		// Subclasses such as IncludeNode return false so they take no body.
		return true;
	}


	@Override
	public boolean loadAttributes(Map<String, String> attributes) {
		return true;
	}


	@Override
	public TemplateNode getParent() {
		return this.parent;
	}


	@Override
	public void setParent(TemplateNode parent) {
		this.parent = parent;
	}


	@Override
	public int getType() {
		// Type 0 marks the root; the node subclasses shown return 3, 5, 6 or 7.
		return 0;
	}

}
