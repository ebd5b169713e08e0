package cn.fensadex.common;

// Later(time, then[, else]): gives then when the epoch time is later than now.
class LaterFilter extends Filter {

	LaterFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return pick(num(a[0]) > System.currentTimeMillis() / 1000, a, 1);
	}

}
