package cn.fensadex.common;

// EqualIf(value, other, then[, else]): gives then when the value's text equals other.
class EqualIfFilter extends Filter {

	EqualIfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return pick(a[0].equals(a[1]), a, 2);
	}

}
