package cn.fensadex.common;

// Gives the remainder of the first input divided by the second, empty for 0.
class ModuloOperator extends Filter {

	ModuloOperator(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return (num(a[1]) == 0) ? "" : str(num(a[0]) % num(a[1]));
	}

}
