package cn.fensadex.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// Gives the value URL-encoded as UTF-8 form data.
class UrlEncodeFilter extends Filter {

	UrlEncodeFilter(TemplateEngine parser) {
		super(parser);
	}

	String apply(String[] a) {
		try {
			return URLEncoder.encode(a[0], "UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			return a[0];
		}
	}

}
