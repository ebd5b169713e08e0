package cn.fensadex.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

// Date2Int(text[, pattern]): gives the text's epoch seconds; the pattern defaults to yyyy-MM-dd HH:mm:ss cut to the text's length.
class Date2IntFilter extends Filter {

	Date2IntFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		String p = a[1].isEmpty() ? "yyyy-MM-dd HH:mm:ss".substring(0, Math.min(a[0].length(), 19)) : a[1];
		try {
			return String.valueOf(new SimpleDateFormat(p, Locale.US).parse(a[0]).getTime() / 1000);
		}
		catch(ParseException e) {
			return "";
		}
	}

}
