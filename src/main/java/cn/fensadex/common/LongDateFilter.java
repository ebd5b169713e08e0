package cn.fensadex.common;

// Gives the epoch seconds as yyyy-MM-dd HH:mm:ss.
class LongDateFilter extends Filter {

	LongDateFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return date(a[0], "yyyy-MM-dd HH:mm:ss");
	}

}
