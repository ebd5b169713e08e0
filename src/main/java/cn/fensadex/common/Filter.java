package cn.fensadex.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

// Base of the filters and operators: gives apply() of its inputs' texts, the piped value first.
abstract class Filter {

	final TemplateEngine parser;
	private final ArrayList<Expression> inputs = new ArrayList<Expression>();

	Filter(TemplateEngine parser) {
		this.parser = parser;
	}

	void setInput(Expression input) {
		this.inputs.add(input);
	}

	// The inputs' texts are padded with "" to at least four, so a[1] to a[3] always exist.
	String evaluate(JSONObject model) {
		String[] a = new String[Math.max(this.inputs.size(), 4)];
		for ( int i = 0; i < a.length; i++ ) {
			a[i] = given(i) ? this.inputs.get(i).evaluate(model) : "";
		}
		return apply(a);
	}

	abstract String apply(String[] a);

	boolean given(int i) {
		return this.inputs.size() > i;
	}

	// For the XxxIf filters: a[i] when test holds, else a[i + 1] if given, else the value itself.
	String pick(boolean test, String[] a, int i) {
		return test ? a[i] : given(i + 1) ? a[i + 1] : a[0];
	}

	static boolean truthy(String s) {
		return !(s.isEmpty() || s.equals("0") || s.equals("false"));
	}

	static boolean isNum(String s) {
		return s.matches("[+-]?\\d*\\.?\\d+([eE][+-]?\\d+)?");
	}

	static double num(String s) {
		return isNum(s) ? Double.parseDouble(s) : 0;
	}

	// Whole numbers without ".0", others as Double.toString gives them.
	static String str(double d) {
		return (d == Math.rint(d) && Math.abs(d) < 1e15) ? String.valueOf((long) d) : String.valueOf(d);
	}

	// The epoch seconds s in the pattern, in the default time zone; "" when s is not a number.
	static String date(String s, String pattern) {
		return isNum(s) ? new SimpleDateFormat(pattern, Locale.US).format(new Date((long) (num(s) * 1000))) : "";
	}

}
