/*
 * Dialog key listener that reports every key as handled, so keys such as back never reach the
 * dialog's default handling.
 */
package cn.fensadex.common;

import android.content.DialogInterface;
import android.view.KeyEvent;

class KeyConsumeListener implements DialogInterface.OnKeyListener {

	final BrowserChromeClient owner;


	KeyConsumeListener(BrowserChromeClient owner) {
		this.owner = owner;
	}


	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return true;
	}

}
