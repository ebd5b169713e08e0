package cn.fensadex.common;

// Gives true when both inputs are truthy, else false.
class AndOperator extends Filter {

	AndOperator(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return String.valueOf(truthy(a[0]) && truthy(a[1]));
	}

}
