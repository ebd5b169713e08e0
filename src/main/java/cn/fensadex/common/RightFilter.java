package cn.fensadex.common;

// Right(value, n): gives the last n characters.
class RightFilter extends Filter {

	RightFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return a[0].substring(a[0].length() - Math.min(Math.max((int) num(a[1]), 0), a[0].length()));
	}

}
