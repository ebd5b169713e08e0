package cn.fensadex.common;

// Iif(test, then, else): gives then when the test is truthy, else the else text.
class IifFilter extends Filter {

	IifFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return truthy(a[0]) ? a[1] : a[2];
	}

}
