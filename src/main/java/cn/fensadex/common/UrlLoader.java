/*
 * Runnable that loads a URL in the web view, sending the headers from the application's getHeaders
 * with the request.
 */
package cn.fensadex.common;

import cn.fensadex.farm.AndroidApp;

class UrlLoader implements Runnable {

	final BrowserView webView;
	final String url;
	final AndroidApp app;


	UrlLoader(BrowserView webView, String url, AndroidApp app) {
		this.webView = webView;
		this.url = url;
		this.app = app;
	}


	@Override
	public void run() {
		this.webView.loadUrl(this.url, this.app.getHeaders());
	}


}
