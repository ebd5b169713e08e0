package cn.fensadex.common;

// Gives the value rounded to the nearest whole number, halves up.
class RoundFilter extends Filter {

	RoundFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return String.valueOf(Math.round(num(a[0])));
	}

}
