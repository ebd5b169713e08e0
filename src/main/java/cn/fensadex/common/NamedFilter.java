package cn.fensadex.common;

// Stands for an unknown filter: gives its name, which the parser makes its input.
class NamedFilter extends Filter {

	NamedFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return a[0];
	}

}
