package cn.fensadex.common;

// Gives the numeric value of the text, 0 when it is not a number.
class ValueOfFilter extends Filter {

	ValueOfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return str(num(a[0]));
	}

}
