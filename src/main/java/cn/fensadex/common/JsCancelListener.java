/*
 * Dialog button handler that cancels the pending JavaScript dialog result, so the page sees the
 * dialog as declined.
 */
package cn.fensadex.common;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsCancelListener implements DialogInterface.OnClickListener {

	final BrowserChromeClient owner;
	final JsResult result;


	JsCancelListener(BrowserChromeClient owner, JsResult result) {
		this.owner = owner;
		this.result = result;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.result.cancel();
	}


}
