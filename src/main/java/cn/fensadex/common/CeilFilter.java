package cn.fensadex.common;

// Gives the value rounded up to a whole number.
class CeilFilter extends Filter {

	CeilFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return str(Math.ceil(num(a[0])));
	}

}
