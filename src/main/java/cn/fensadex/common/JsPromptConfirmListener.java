/*
 * Dialog button handler that confirms a pending JavaScript prompt with whatever text the EditText
 * holds when the button is pressed, including empty text.
 */
package cn.fensadex.common;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

class JsPromptConfirmListener implements DialogInterface.OnClickListener {

	final BrowserChromeClient owner;
	final JsPromptResult result;
	final EditText input;


	JsPromptConfirmListener(BrowserChromeClient owner, JsPromptResult result, EditText input) {
		this.owner = owner;
		this.result = result;
		this.input = input;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.result.confirm(this.input.getText().toString());
	}


}
