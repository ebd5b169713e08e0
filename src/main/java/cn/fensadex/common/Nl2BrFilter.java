package cn.fensadex.common;

// Gives the value with each line break replaced by <br/>.
class Nl2BrFilter extends Filter {

	Nl2BrFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return a[0].replaceAll("\\r?\\n", "<br/>");
	}

}
