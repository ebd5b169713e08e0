package cn.fensadex.common;

// Gives the sum of its two inputs.
class AddOperator extends Filter {

	AddOperator(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return str(num(a[0]) + num(a[1]));
	}

}
