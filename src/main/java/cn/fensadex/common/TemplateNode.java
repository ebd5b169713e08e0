package cn.fensadex.common;

import java.util.Map;

import org.json.JSONObject;

// A piece of a parsed template: gives its output for the JSON data.
interface TemplateNode {

	void addChild(TemplateNode child);

	void appendTo(JSONObject model, StringBuilder sb);

	// True when the content that follows, up to the end tag, belongs to this node.
	boolean isCollecting();

	// False drops the node.
	boolean loadAttributes(Map<String, String> attributes);

	TemplateNode getParent();

	void setParent(TemplateNode parent);

	int getType();

}
