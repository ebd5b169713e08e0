package cn.fensadex.common;

// TrimWidth(value, width[, tail]): gives the value cut to width characters, ending in tail (default ...) when cut.
class TrimWidthFilter extends Filter {

	TrimWidthFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		String tail = given(2) ? a[2] : "...";
		int w = (int) num(a[1]);
		return (a[0].length() <= w) ? a[0] : a[0].substring(0, Math.max(w - tail.length(), 0)) + tail;
	}

}
