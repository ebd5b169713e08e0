/*
 * Dialog button handler that cancels a pending JavaScript prompt, so the page's prompt call gets
 * no entered text back.
 */
package cn.fensadex.common;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class JsPromptCancelListener implements DialogInterface.OnClickListener {

	final BrowserChromeClient owner;
	final JsPromptResult result;


	JsPromptCancelListener(BrowserChromeClient owner, JsPromptResult result) {
		this.owner = owner;
		this.result = result;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.result.cancel();
	}


}
