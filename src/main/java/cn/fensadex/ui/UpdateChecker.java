/*
 * Checks a version file on the app's server and, if its version differs from the fixed string
 * here, asks the state to show an update offer. It fetches version/android.json under the app_url
 * resource with a GET, records the check time in shared preferences, and reads version, download
 * and description from the JSON. Any failure is swallowed, and the HTTP client is shut down at the
 * end in every case.
 */
package cn.fensadex.ui;

import android.content.Context;
import android.content.SharedPreferences;

import cn.fensadex.farm.AndroidApp;
import cn.fensadex.farm.R;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

class UpdateChecker implements Runnable {
  final RuntimeState state;

  UpdateChecker(RuntimeState state) {
    this.state = state;
  }

  public void run() {
    final DefaultHttpClient httpClient = new DefaultHttpClient();
    try {
      final String baseUrl = state.getString(R.string.app_url);
      // A slash is added only when app_url lacks one, so the base and the file path neither run
      // together nor double the slash.
      final String verUrl = (!baseUrl.endsWith("/") ? baseUrl + "/" : baseUrl) + "version/android.json";
      final HttpResponse httpResponse = httpClient.execute(new HttpGet(verUrl));
      if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        InputStream stream = httpResponse.getEntity().getContent();
        String json;
        try {
          json = AndroidApp.readStream(stream, "utf-8");
        } finally {
          stream.close();
        }
        if (json == null || json.length() < 1) {
          return;
        }
        final SharedPreferences.Editor editor = state.app.getSharedPreferences(state.app.getPackageName(), Context.MODE_PRIVATE).edit();
        // The check time is stored as whole seconds since the epoch in an int, and only after a
        // non-empty reply.
        editor.putInt("checkVer", (int) (System.currentTimeMillis() / 1000));
        editor.commit();

        JSONObject jo = new JSONObject(json);
        // Any version text that differs from this literal counts as an update, whether older or
        // newer.
        if (!jo.getString("version").equals("{ver: 1.2, build: 405}")) {
          String url = jo.getString("download");
          String title = state.getString(R.string.app_name);
          String desc;
          // A missing or empty description falls back to the app name.
          try {
            desc = jo.getString("description");
            if (desc.length() < 1) desc = title;
          } catch (Exception e) {
            desc = title;
          }
          state.showUpdate(title, desc, url);
        }
      }
    } catch (final Exception e) {
    } finally {
      httpClient.getConnectionManager().shutdown();
    }
  }
}
