package cn.fensadex.common;

import org.json.JSONObject;

// Gives a literal text, a variable's value from the data ("" when missing) or a filter's result.
class Expression {

	private String text;
	private boolean variable;
	private Filter filter;

	Expression() {
		this("");
	}

	Expression(double value) {
		this(Filter.str(value));
	}

	Expression(int value) {
		this(String.valueOf(value));
	}

	Expression(boolean value) {
		this(String.valueOf(value));
	}

	Expression(String text) {
		this.text = text;
	}

	Expression(Filter filter) {
		this.filter = filter;
	}

	void wrapVariable() {
		this.variable = true;
	}

	String evaluate(JSONObject model) {
		if ( this.filter != null ) {
			return this.filter.evaluate(model);
		}
		if ( !this.variable ) {
			return this.text;
		}
		Object v = lookup(model, this.text);
		if ( v == null || v == JSONObject.NULL ) {
			return "";
		}
		return (v instanceof Double || v instanceof Float) ? Filter.str(((Number) v).doubleValue()) : v.toString();
	}

	// The value at a dotted name such as user.name, or null when a step is missing.
	static Object lookup(JSONObject model, String name) {
		Object v = model;
		for ( String key : name.split("\\.") ) {
			if ( !(v instanceof JSONObject) ) {
				return null;
			}
			v = ((JSONObject) v).opt(key);
		}
		return v;
	}

}
