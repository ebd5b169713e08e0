/*
 * Shows one page full screen in a BrowserView, under a white launcher-icon cover until the page
 * reports that it has loaded. The back key closes a custom view first, then steps back in the page
 * history, then finishes the activity. A custom view is laid over the hidden browser with its own
 * orientation, and the old orientation is restored when it hides. Activity results go to handlers
 * registered by request code, and resume and pause tell AndroidApp which activity is current.
 */
package cn.fensadex.farm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fensadex.common.ActivityResultHandler;
import cn.fensadex.common.BrowserView;
import cn.fensadex.common.FullscreenHandler;

/**
 * The main screen: the page in a BrowserView, under a cover until it has loaded.
 */
public class BrowserActivity extends Activity implements FullscreenHandler {

	private FrameLayout layout = null;
	private BrowserView browserView = null;
	private ImageView cover = null;
	private View customView = null;
	private WebChromeClient.CustomViewCallback customViewCallback = null;
	/**
	 * Meaningful only while customView is set; hideCustomView restores it.
	 */
	private int savedOrientation;
	/**
	 * Each handler answers one result and is dropped before it runs, so it may register again
	 * under the same code.
	 */
	private final SparseArray<ActivityResultHandler> callbacks = new SparseArray<ActivityResultHandler>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.layout = new FrameLayout(this);
		this.browserView = new BrowserView(this);
		this.browserView.configure();
		this.layout.addView(this.browserView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.cover = new ImageView(this);
		this.cover.setImageResource(R.drawable.ic_launcher);
		this.cover.setScaleType(ImageView.ScaleType.CENTER);
		this.cover.setBackgroundColor(Color.WHITE);
		// Added after the browser so that it lies on top until resetCustomView hides it.
		this.layout.addView(this.cover, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.browserView.setCover(this.cover);
		setContentView(this.layout);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		this.browserView.setName(intent.getStringExtra("name"));
		// A missing or empty url extra falls back to the app's own start address.
		if (url == null || url.length() < 1) {
			url = getString(R.string.app_url);
		}
		this.browserView.navigate(url, true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.customView != null) {
				hideCustomView();
			} else if (!this.browserView.goBackIfPossible()) {
				finish();
			}
			// The back key is always consumed here, whichever branch ran.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void registerActivityCallback(int requestCode, ActivityResultHandler handler) {
		this.callbacks.put(requestCode, handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityResultHandler handler = this.callbacks.get(requestCode);
		if (handler != null) {
			this.callbacks.remove(requestCode);
			handler.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void showCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback) {
		// Only one custom view shows at a time: a second one is refused by telling its callback at
		// once that it is hidden.
		if (this.customView != null) {
			callback.onCustomViewHidden();
			return;
		}
		this.customView = view;
		this.customViewCallback = callback;
		this.savedOrientation = getRequestedOrientation();
		setRequestedOrientation(orientation);
		this.layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.browserView.setVisibility(View.GONE);
	}

	@Override
	public void hideCustomView() {
		if (this.customView == null) {
			return;
		}
		// The view goes and the browser returns before the callback hears of it, and the
		// orientation saved in showCustomView is put back last.
		this.layout.removeView(this.customView);
		this.customView = null;
		this.browserView.setVisibility(View.VISIBLE);
		this.customViewCallback.onCustomViewHidden();
		setRequestedOrientation(this.savedOrientation);
	}

	/** The page has said that it is loaded: it alone is shown. */
	@Override
	public void resetCustomView() {
		hideCustomView();
		this.cover.setVisibility(View.GONE);
	}

	@Override
	public void beforeTopFront(View view) {
		view.bringToFront();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((AndroidApp) getApplication()).onActivityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((AndroidApp) getApplication()).onActivityPaused(this);
	}

}
