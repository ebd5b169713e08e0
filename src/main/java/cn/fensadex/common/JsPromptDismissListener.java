/*
 * Handles a prompt dialog being cancelled without a button press by cancelling the pending
 * JavaScript prompt result, unblocking the page.
 */
package cn.fensadex.common;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class JsPromptDismissListener implements DialogInterface.OnCancelListener {

	final BrowserChromeClient owner;
	final JsPromptResult result;


	JsPromptDismissListener(BrowserChromeClient owner, JsPromptResult result) {
		this.owner = owner;
		this.result = result;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		this.result.cancel();
	}


}
