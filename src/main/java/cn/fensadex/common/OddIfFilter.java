package cn.fensadex.common;

// OddIf(value, then[, else]): gives then when the value is an odd number.
class OddIfFilter extends Filter {

	OddIfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return pick(isNum(a[0]) && (long) num(a[0]) % 2 != 0, a, 1);
	}

}
