/*
 * Handles the dialog being cancelled without a button press by cancelling the pending JavaScript
 * result, so the page is not left waiting.
 */
package cn.fensadex.common;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsDismissListener implements DialogInterface.OnCancelListener {

	final BrowserChromeClient owner;
	final JsResult result;


	JsDismissListener(BrowserChromeClient owner, JsResult result) {
		this.owner = owner;
		this.result = result;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		this.result.cancel();
	}


}
