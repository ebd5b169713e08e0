/*
 * Contract for a host that shows, hides and resets a web page's full-screen custom view.
 */
package cn.fensadex.common;

import android.view.View;
import android.webkit.WebChromeClient;

public interface FullscreenHandler {

	public void hideCustomView();

	public void showCustomView(View view, int orientation,
			WebChromeClient.CustomViewCallback callback);

	public void resetCustomView();
	
	public void beforeTopFront(View view);

}
