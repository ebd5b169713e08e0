package cn.fensadex.common;

import java.util.Locale;

// Gives the value in lower case.
class LowerCaseFilter extends Filter {

	LowerCaseFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return a[0].toLowerCase(Locale.ROOT);
	}

}
