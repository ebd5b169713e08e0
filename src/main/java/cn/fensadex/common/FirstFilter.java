package cn.fensadex.common;

// Gives the first character of the value.
class FirstFilter extends Filter {

	FirstFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return a[0].isEmpty() ? "" : a[0].substring(0, 1);
	}

}
