/*
 * Hooks for one download: inspect the HTTP response first, then receive the finished file and
 * error flag.
 */
package cn.fensadex.common;

import java.io.File;
import java.net.HttpURLConnection;

public interface DownloadCallback {
    String checkResponse(HttpURLConnection conn, String name);
    void onFinished(String name, File file, boolean error);
}
