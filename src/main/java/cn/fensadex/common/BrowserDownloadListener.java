package cn.fensadex.common;

import android.webkit.DownloadListener;

/**
 * A file that the page downloads is fetched on a thread of its own.
 */
class BrowserDownloadListener implements DownloadListener {

	final BrowserView view;


	BrowserDownloadListener(BrowserView view) {
		this.view = view;
	}


	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		new Thread(new BrowserDownloadTask(this.view, url, contentDisposition)).start();
	}


}
