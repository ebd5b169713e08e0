package cn.fensadex.common;

import android.webkit.JavascriptInterface;

import cn.fensadex.farm.AndroidApp;
import cn.fensadex.ui.BrowserPage;

class JsBridge implements Runnable {

	final BrowserView webView;
	private final BrowserPage target;


	public JsBridge(BrowserView webView, BrowserPage target) {
		this.webView = webView;
		this.target = target;
	}


	@JavascriptInterface
	public String bridge(String command) {
		if ( command.startsWith("jself://") == false ) {
			return "false";
		}
		command = command.substring(8);
		if ( command.equals("apploaded") ) {
			// JavaScript interface calls arrive off the UI thread, so the view reset goes through
			// runOnUiThread; with no host it is skipped.
			if ( this.webView.host != null ) this.webView.activity.runOnUiThread(this);
			return "void";
		}
		return ((AndroidApp)this.webView.activity.getApplication()).processCommand(this.target, command);
	}


	public void run() {
		this.webView.host.resetCustomView();
	}


}
