/*
 * Fetches one URL with an HTTP GET on the calling thread and writes a 200 response body into the
 * public Downloads directory. An .apk file is then opened with a view intent as a package archive;
 * any other file gets a toast with its saved path.
 */
package cn.fensadex.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class BrowserDownloadTask implements Runnable {

	final BrowserView webView;
	public final String url;


	BrowserDownloadTask(BrowserView webView, String url, String disposition) {
		this.webView = webView;
		// The address is resolved through the BrowserView when the task is built, before the
		// thread runs.
		this.url = webView.resolveUrl(url);
	}


	public void run() {
		// A null or empty resolved address ends the task with nothing fetched.
		if ( this.url == null || this.url.length() < 1 ) {
			return;
		}
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(this.url);
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String fileName = this.url.substring(this.url.lastIndexOf('/') + 1);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int ch;
				// Copies in 8 KB chunks until read gives -1 at the end of the stream.
				while ((ch = is.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, ch);
				}
				fileOutputStream.close();
				is.close();
				if ( file.getName().endsWith(".apk") ) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					this.webView.activity.startActivity(intent);
				}
				else {
					Toast.makeText(this.webView.activity, "Download to:\n" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch (Exception e) {
			return;
		}
	}



}
