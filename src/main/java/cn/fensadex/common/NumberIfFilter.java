package cn.fensadex.common;

// NumberIf(value, then[, else]): gives then when the value is a number.
class NumberIfFilter extends Filter {

	NumberIfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return pick(isNum(a[0]), a, 1);
	}

}
