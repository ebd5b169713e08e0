package cn.fensadex.common;

// LessIf(value, other, then[, else]): gives then when the value is less than other.
class LessIfFilter extends Filter {

	LessIfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return pick(num(a[0]) < num(a[1]), a, 2);
	}

}
