package cn.fensadex.common;

// Unless(value, then[, else]): gives then when the value is not truthy (empty, 0 or false).
class UnlessFilter extends Filter {

	UnlessFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return pick(!truthy(a[0]), a, 1);
	}

}
