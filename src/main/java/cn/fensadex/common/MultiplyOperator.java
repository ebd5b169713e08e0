package cn.fensadex.common;

// Gives the product of its two inputs.
class MultiplyOperator extends Filter {

	MultiplyOperator(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return str(num(a[0]) * num(a[1]));
	}

}
