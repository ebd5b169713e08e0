package cn.fensadex.farm;

import cn.fensadex.common.DownloadCallback;
import cn.fensadex.common.ProgressListener;
import cn.fensadex.ui.BrowserPage;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Hands a download's or a synchronization's outcome to the page as app.onresult(code, value).
 */
class PageCallback implements DownloadCallback, ProgressListener {

	final AndroidApp app;
	private final BrowserPage page;
	private final int code;
	private final boolean updatePackage;

	PageCallback(AndroidApp app, BrowserPage page, int code, boolean updatePackage) {
		this.app = app;
		this.page = page;
		this.code = code;
		this.updatePackage = updatePackage;
	}

	@Override
	public String checkResponse(HttpURLConnection conn, String name) {
		return null;
	}

	@Override
	public void onFinished(String name, File file, boolean error) {
		if (!error && this.updatePackage) {
			// the next request for this package asks only for a newer one
			this.app.getSharedPreferences(this.app.getPackageName(), AndroidApp.MODE_PRIVATE).edit()
					.putInt("lastime_" + name, (int) (System.currentTimeMillis() / 1000)).commit();
		}
		this.app.sendResult(this.page, "app", this.code, error ? "false" : file.getAbsolutePath());
	}

	@Override
	public void onProgress(int errcode) {
		this.app.sendResult(this.page, "app", this.code, "" + errcode);
	}

}
