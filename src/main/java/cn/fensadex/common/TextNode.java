/*
 * A template node that outputs fixed text, empty until setText is called; appendTo ignores the
 * model, and isCollecting answers false.
 */
package cn.fensadex.common;

import org.json.JSONObject;

// Gives its text as it is.
class TextNode extends RootNode {

	private String text = "";


	TextNode(TemplateEngine parser) {
		super(parser);
	}


	@Override
	public void appendTo(JSONObject model, StringBuilder sb) {
		sb.append(this.text);
	}


	@Override
	public boolean isCollecting() {
		return false;
	}


	@Override
	public int getType() {
		return 1;
	}


	public void setText(String text) {
		this.text = text;
	}

}
