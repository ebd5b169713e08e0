package cn.fensadex.common;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the page's address for resolving relative ones, and tells the finish listener the whole
 * address (with the part that older WebViews could not load from a file) once a page has loaded.
 */
class BrowserWebViewClient extends WebViewClient {

	final BrowserView view;


	BrowserWebViewClient(BrowserView view) {
		this.view = view;
	}


	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favicon) {
		this.view.baseUrl = url;
	}


	@Override
	public void onPageFinished(WebView webView, String url) {
		String fragment = this.view.fragments == null ? null : this.view.fragments.remove(url);
		if (this.view.finishListener != null) {
			this.view.finishListener.onResult(fragment == null ? url : url + fragment);
		}
	}


}
