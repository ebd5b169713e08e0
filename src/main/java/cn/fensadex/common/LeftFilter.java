package cn.fensadex.common;

// Left(value, n): gives the first n characters.
class LeftFilter extends Filter {

	LeftFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return a[0].substring(0, Math.min(Math.max((int) num(a[1]), 0), a[0].length()));
	}

}
