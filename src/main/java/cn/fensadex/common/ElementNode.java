/*
 * Template node (type 2) with two modes. Normally it prints an evaluated expression into the
 * output. Once startCollecting has been called, it renders its children into a separate buffer and
 * stores that text in the JSON model under a literal name. startCollecting must come before
 * loadAttributes and addChild, because it decides how the name attribute is read and creates the
 * child list.
 */
package cn.fensadex.common;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class ElementNode implements TemplateNode {

	final TemplateEngine parser;
	private boolean collecting;
	private ArrayList<TemplateNode> children;
	private Expression expression;
	private TemplateNode parent;


	ElementNode(TemplateEngine parser) {
		this.parser = parser;
		this.collecting = false;
	}


	@Override
	public void addChild(TemplateNode child) {
		if ( child != null ) {
			child.setParent(this);
			this.children.add(child);
		}
	}


	@Override
	public void appendTo(JSONObject model, StringBuilder sb) {
		if ( this.expression != null ) {
			if ( this.collecting ) {
				StringBuilder sb2 = new StringBuilder(32);
				for ( TemplateNode child : this.children ) {
					child.appendTo(model, sb2);
				}
				// In collecting mode the name attribute was wrapped directly in an Expression,
				// which is evaluated without the model to get the key; errors from put are
				// ignored.
				String s = this.expression.evaluate(null);
				try {
					model.put(s, sb2.toString());
				}
				catch(Exception e) {}
			}
			else {
				sb.append(this.expression.evaluate(model));
			}
		}
	}


	@Override
	public boolean isCollecting() {
		return this.collecting;
	}


	@Override
	public boolean loadAttributes(Map<String, String> attributes) {
		boolean valid = false;
		if ( attributes.containsKey("name") ) {
			String param = attributes.get("name");
			if ( this.collecting ) {
				this.expression = new Expression(param);
			}
			else {
				this.expression = this.parser.parseValue(param, false);
			}
			// A missing name attribute, or a value the parser cannot turn into an expression,
			// leaves the node invalid so appendTo writes nothing.
			valid = (this.expression != null);
		}
		return valid;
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
		return 2;
	}


	public void startCollecting() {
		this.collecting = true;
		this.children = new ArrayList<TemplateNode>();
	}


}
