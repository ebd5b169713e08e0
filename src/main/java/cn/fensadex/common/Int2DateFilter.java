package cn.fensadex.common;

// Int2Date(seconds[, pattern]): gives the epoch seconds in the pattern, yyyy-MM-dd by default.
class Int2DateFilter extends Filter {

	Int2DateFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return date(a[0], a[1].isEmpty() ? "yyyy-MM-dd" : a[1]);
	}

}
