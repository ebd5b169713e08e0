package cn.fensadex.common;

// LastOf(value, value...): gives the last non-empty one.
class LastOfFilter extends Filter {

	LastOfFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		for ( int i = a.length - 1; i > 0; i-- ) {
			if ( !a[i].isEmpty() ) {
				return a[i];
			}
		}
		return a[0];
	}

}
