package cn.fensadex.common;

import java.util.Locale;

// Gives the value in upper case.
class UpperCaseFilter extends Filter {

	UpperCaseFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return a[0].toUpperCase(Locale.ROOT);
	}

}
