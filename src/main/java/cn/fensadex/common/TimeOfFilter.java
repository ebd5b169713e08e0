package cn.fensadex.common;

// Gives the time of day of the epoch seconds, HH:mm.
class TimeOfFilter extends Filter {

	TimeOfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return date(a[0], "HH:mm");
	}

}
