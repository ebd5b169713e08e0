package cn.fensadex.common;

import java.util.Locale;

// Gives the byte count as 1023B, 1.50K, 3.00M or 1.00G.
class ByteSizeFilter extends Filter {

	ByteSizeFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		double n = num(a[0]);
		if ( n < 1024 ) {
			return (long) n + "B";
		}
		int u = 0;
		for ( n /= 1024; n >= 1024 && u < 2; u++ ) {
			n /= 1024;
		}
		return String.format(Locale.US, "%.2f%c", n, "KMG".charAt(u));
	}

}
