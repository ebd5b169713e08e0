package cn.fensadex.common;

// Gives the value plus one.
class IncOfFilter extends Filter {

	IncOfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return str(num(a[0]) + 1);
	}

}
