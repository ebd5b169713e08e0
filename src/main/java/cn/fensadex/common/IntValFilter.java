package cn.fensadex.common;

// Gives the integer part of the value, 0 when it is not a number.
class IntValFilter extends Filter {

	IntValFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return String.valueOf((long) num(a[0]));
	}

}
