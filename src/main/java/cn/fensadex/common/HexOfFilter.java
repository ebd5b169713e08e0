package cn.fensadex.common;

// Gives the integer value in lower-case hexadecimal.
class HexOfFilter extends Filter {

	HexOfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return Long.toHexString((long) num(a[0]));
	}

}
