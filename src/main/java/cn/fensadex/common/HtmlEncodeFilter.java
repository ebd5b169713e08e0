package cn.fensadex.common;

// Gives the value with & < > " ' as HTML entities.
class HtmlEncodeFilter extends Filter {

	HtmlEncodeFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		return a[0].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
