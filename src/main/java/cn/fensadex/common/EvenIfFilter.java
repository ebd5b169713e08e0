package cn.fensadex.common;

// EvenIf(value, then[, else]): gives then when the value is an even number.
class EvenIfFilter extends Filter {

	EvenIfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return pick(isNum(a[0]) && (long) num(a[0]) % 2 == 0, a, 1);
	}

}
