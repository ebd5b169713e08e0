package cn.fensadex.common;

// FirstOf(value, value...): gives the first non-empty one.
class FirstOfFilter extends Filter {

	FirstOfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		for ( String s : a ) {
			if ( !s.isEmpty() ) {
				return s;
			}
		}
		return "";
	}

}
