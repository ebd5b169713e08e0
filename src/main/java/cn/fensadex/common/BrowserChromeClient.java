/*
 * Routes the page's JavaScript dialogs to AlertDialogs built on the BrowserView's activity, each
 * answering its JsResult through a listener object, and hands full-screen views to the view's host
 * when there is one.
 */
package cn.fensadex.common;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import cn.fensadex.farm.R;

/**
 * The page's alert, confirm and prompt dialogs, its full-screen view, and the cover that fades
 * out once the page has loaded.
 */
class BrowserChromeClient extends WebChromeClient {

	final BrowserView view;


	BrowserChromeClient(BrowserView view) {
		this.view = view;
	}


	private AlertDialog.Builder newDialog(String message) {
		return new AlertDialog.Builder(this.view.activity).setTitle(R.string.app_name).setMessage(message);
	}


	@Override
	public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
		// Not cancelable, so back or an outside tap cannot dismiss it; the result is answered
		// through OK.
		newDialog(message).setCancelable(false).setOnKeyListener(new KeyConsumeListener(this))
				.setPositiveButton(android.R.string.ok, new JsConfirmListener(this, result)).show();
		// Returning true tells WebView the dialog is handled here, so the page waits until a
		// listener answers the result.
		return true;
	}


	@Override
	public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
		newDialog(message).setOnCancelListener(new JsDismissListener(this, result))
				.setPositiveButton(android.R.string.ok, new JsConfirmListener(this, result))
				.setNegativeButton(android.R.string.cancel, new JsCancelListener(this, result)).show();
		return true;
	}


	@Override
	public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
		// The text box starts with the page's default value and is given to the confirm listener,
		// which reads the entered text.
		EditText input = new EditText(this.view.activity);
		input.setText(defaultValue);
		newDialog(message).setView(input).setOnCancelListener(new JsPromptDismissListener(this, result))
				.setPositiveButton(android.R.string.ok, new JsPromptConfirmListener(this, result, input))
				.setNegativeButton(android.R.string.cancel, new JsPromptCancelListener(this, result)).show();
		return true;
	}


	@Override
	public void onShowCustomView(View customView, CustomViewCallback callback) {
		if (this.view.host != null) {
			this.view.host.showCustomView(customView, ActivityInfo.SCREEN_ORIENTATION_SENSOR, callback);
		} else {
			// Without a host the view cannot be shown, so the callback is told at once that it is
			// hidden.
			callback.onCustomViewHidden();
		}
	}


	@Override
	public void onHideCustomView() {
		if (this.view.host != null) {
			this.view.host.hideCustomView();
		}
	}


	@Override
	public void onProgressChanged(WebView webView, int progress) {
		// Fades the cover over 500 ms only at full progress, and the visibility check keeps a fade
		// from starting on a cover already hidden.
		if (progress >= 100 && this.view.cover != null && this.view.cover.getVisibility() == View.VISIBLE) {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			animation.setAnimationListener(new HideAnimationListener(this));
			this.view.cover.startAnimation(animation);
		}
	}


}
