package cn.fensadex.common;

// EmptyIf(value, then[, else]): gives then when the value is empty.
class EmptyIfFilter extends Filter {

	EmptyIfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return pick(a[0].isEmpty(), a, 1);
	}

}
