package cn.fensadex.common;

// Gives the first input minus the second.
class SubtractOperator extends Filter {

	SubtractOperator(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return str(num(a[0]) - num(a[1]));
	}

}
