package cn.fensadex.common;

// Gives the date of the epoch seconds, yyyy-MM-dd.
class DateOfFilter extends Filter {

	DateOfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return date(a[0], "yyyy-MM-dd");
	}

}
