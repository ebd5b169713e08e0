package cn.fensadex.common;

// LaterOf(time, time...): gives the latest (largest) of the non-empty epoch times.
class LaterOfFilter extends Filter {

	LaterOfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		String r = "";
		for ( String s : a ) {
			if ( !s.isEmpty() && (r.isEmpty() || num(s) > num(r)) ) {
				r = s;
			}
		}
		return r;
	}

}
