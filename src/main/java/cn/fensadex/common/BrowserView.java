/*
 * A WebView that hosts one named page. It resolves relative links against baseUrl, loads URLs and
 * scripts on the activity's UI thread with the application's request headers, and keeps a table of
 * ScriptableView objects by id for that page. configure() must run once after construction: it
 * applies the settings, installs the download, page and chrome clients, and exposes a JsBridge to
 * scripts. On releases before Jelly Bean it also creates the fragments map that navigate() fills.
 * The goBackPolicy string decides what a back request does.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.fensadex.farm.AndroidApp;
import cn.fensadex.ui.BrowserPage;
import cn.fensadex.ui.ScriptableView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserView extends WebView implements BrowserPage {
	/**
	 * Stays null when the view was built from a context that is not an Activity. loadScript,
	 * navigate and configure all use it, so they need an Activity.
	 */
	Activity	  activity = null;
	FullscreenHandler host = null;

	private String pageName = null;
	private String opener = null;
	/**
	 * Must be set before resolveUrl receives a relative or empty URL; for empty input it is
	 * returned unchanged.
	 */
	String baseUrl = null;
	private String goBackPolicy = null;
	ImageView cover = null;

	/**
	 * Only created by configure() below Jelly Bean. While it is null, navigate leaves query and
	 * fragment suffixes in place.
	 */
	Map<String, String> fragments = null;
	/**
	 * Keyed by each view's own id, so putting a second view with the same id replaces the first.
	 */
	final SparseArray<ScriptableView> views = new SparseArray<ScriptableView>();
	StringCallback finishListener = null;

	@Override
	public String getName() {
		return pageName;
	}

	public void setName(String str) {
		pageName = str;
	}

	public String getOpener() {
		return opener;
	}

	public void setOpener(String str) {
		opener = str;
	}

	public BrowserView(Context context) {
		super(context);
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
	}

	@Override
	public ScriptableView getScriptableView(int id) {
		return views.get(id);
	}

	@Override
	public void putScriptableView(ScriptableView view) {
		views.put(view.getId(), view);
	}

	@Override
	public void loadScript(String js) {
		activity.runOnUiThread(new ScriptLoader(this, js));
	}

	/**
	 * Relative paths are first resolved against baseUrl, while URLs with a scheme or a javascript:
	 * prefix pass through. With immediate true the URL loads on the calling thread; otherwise a
	 * UrlLoader is posted to the UI thread.
	 */
	@Override
	public void navigate(String urlString, boolean immediate) {
		Log.i("BrowserView", "navigate: " + urlString);
		if (urlString.indexOf("://") < 0 && !urlString.startsWith("javascript:")) {
			urlString = resolveUrl(urlString);
		}
		if (fragments != null && urlString.startsWith("file://")) {
			int index = urlString.indexOf('?');
			if (index < 0) {
				index = urlString.indexOf('#');
			}
			if (index > 0 && index < urlString.length()) {
				String fragment = urlString.substring(index);
				urlString = urlString.substring(0, index);
				fragments.put(urlString, fragment);
			}
		}
		AndroidApp app = (AndroidApp) activity.getApplication();
		if (immediate) {
			super.loadUrl(urlString, app.getHeaders());
		} else {
			activity.runOnUiThread(new UrlLoader(this, urlString, app));
		}
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	@Override
	public BrowserView getView() {
		return this;
	}

	public boolean isDialog() {
		return goBackPolicy == null ? false : goBackPolicy.equals("dialog");
	}

	/**
	 * Returns true only when it handled the request. With policy "true" it steps back through
	 * WebView history; with any other value it treats the policy as a URL and navigates there. A
	 * null policy, a "dialog" policy or an empty history give false.
	 */
	public boolean goBackIfPossible() {
		if (goBackPolicy == null) {
			Log.i("BrowserView", "null");
			return false;
		}
		Log.i("BrowserView", goBackPolicy);
		if (goBackPolicy.equals("dialog")) {
			return false;
		}
		if (goBackPolicy.equals("true")) {
			if (!canGoBack()) {
				return false;
			}
			goBack();
		} else {
			navigate(goBackPolicy, false);
		}
		return true;
	}

	@Override
	public void setGoBack(String str) {
		// Null, empty, "false" and "null" all clear the policy, so goBackIfPossible then returns
		// false.
		if (str == null || str.length() == 0 || str.equals("false") || str.equals("null")) {
			goBackPolicy = null;
		} else {
			goBackPolicy = str;
		}
	}

	public void setOnFinishListener(StringCallback callback) {
		finishListener = callback;
	}

	@Override
	public String resolveUrl(String url) {
		if (url == null || url.length() < 1) {
			return this.baseUrl;
		}
		if (url.indexOf("://") <= 0) {
			int index;
			if (url.charAt(0) == '/') {
				index = this.baseUrl.indexOf('/', 8);
				if (index < 8) {
					return this.baseUrl + url;
				}
			} else {
				index = this.baseUrl.lastIndexOf('/') + 1;
				if (index < 8) {
					return this.baseUrl + "/" + url;
				}
			}
			return this.baseUrl.substring(0, index) + url;
		}
		return url;
	}

	public void setCover(ImageView imageView) {
		this.cover = imageView;
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public void configure() {
		if (this.activity instanceof FullscreenHandler) {
			this.host = (FullscreenHandler) this.activity;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			this.fragments = new HashMap<String, String>();
		}
		// Applies to API levels 11 to 16. The method is looked up by reflection, and any failure
		// is ignored.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// drop the search box bridge that older WebViews expose to scripts
			try {
				Method method = this.getClass().getMethod("removeJavascriptInterface", String.class);
				method.invoke(this, "searchBoxJavaBridge_");
			} catch (Exception ignored) {}
		}
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setSaveFormData(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setUserAgentString(AppConfig.userAgent);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setGeolocationEnabled(true);
		settings.setAppCachePath(this.activity.getCacheDir().getPath());
		settings.setGeolocationDatabasePath(this.activity.getDir("database", Context.MODE_PRIVATE).getPath());
		settings.setSupportMultipleWindows(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		setDownloadListener(new BrowserDownloadListener(this));
		setWebViewClient(new BrowserWebViewClient(this));
		setWebChromeClient(new BrowserChromeClient(this));
		// Page scripts reach the JsBridge built around this view through the global name _jself.
		addJavascriptInterface(new JsBridge(this, this), "_jself");
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		requestFocus(View.FOCUS_DOWN);
	}
}
