/*
 * Runnable that runs a script in the web view by loading it as a javascript: URL.
 */
package cn.fensadex.common;

class ScriptLoader implements Runnable {

	final BrowserView webView;
	final String script;


	ScriptLoader(BrowserView webView, String script) {
		this.webView = webView;
		this.script = script;
	}


	@Override
	public void run() {
		this.webView.loadUrl("javascript:"+this.script);
	}


}
