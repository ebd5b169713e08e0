package cn.fensadex.common;

import java.util.IllegalFormatException;
import java.util.Locale;

// Format(value, pattern): gives String.format(pattern, value), trying the value as text, Long, then Double; else the value.
class FormatFilter extends Filter {

	FormatFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		Object[] tries = isNum(a[0]) ? new Object[] { a[0], (long) num(a[0]), num(a[0]) } : new Object[] { a[0] };
		for ( Object v : tries ) {
			try {
				return String.format(Locale.US, a[1], v);
			}
			catch(IllegalFormatException e) {}
		}
		return a[0];
	}

}
