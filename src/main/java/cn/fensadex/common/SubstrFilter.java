package cn.fensadex.common;

// Substr(value, start[, length]): gives that part of the value, cut to its bounds.
class SubstrFilter extends Filter {

	SubstrFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		int n = a[0].length(), s = Math.min(Math.max((int) num(a[1]), 0), n);
		return a[0].substring(s, a[2].isEmpty() ? n : Math.min(s + Math.max((int) num(a[2]), 0), n));
	}

}
