package cn.fensadex.common;

// MoreIf(value, other, then[, else]): gives then when the value is more than other.
class MoreIfFilter extends Filter {

	MoreIfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return pick(num(a[0]) > num(a[1]), a, 2);
	}

}
