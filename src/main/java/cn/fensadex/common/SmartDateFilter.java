package cn.fensadex.common;

// Gives the epoch seconds as HH:mm if today, MM-dd HH:mm if this year, else yyyy-MM-dd.
class SmartDateFilter extends Filter {

	SmartDateFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		String day = date(a[0], "yyyy-MM-dd"), today = date(String.valueOf(System.currentTimeMillis() / 1000), "yyyy-MM-dd");
		if ( day.isEmpty() || !day.startsWith(today.substring(0, 4)) ) {
			return day;
		}
		return date(a[0], day.equals(today) ? "HH:mm" : "MM-dd HH:mm");
	}

}
