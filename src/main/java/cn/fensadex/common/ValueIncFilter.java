package cn.fensadex.common;

// ValueInc(value[, step]): gives the value plus step, 1 by default.
class ValueIncFilter extends Filter {

	ValueIncFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return str(num(a[0]) + (given(1) ? num(a[1]) : 1));
	}

}
