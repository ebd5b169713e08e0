/*
 * Performs one HTTP request on whatever thread runs it, can serve the reply from a file cache or
 * save it there, and reports the body or the error text to an ErrorListener. run() reads params as
 * a JSON object, as a key=value query, or as a single charset or cache flag, and reads postData as
 * files to upload. It hashes the URL, postData and query into an MD5 cache key, then either reads
 * a fresh cache file or opens a connection. A non-empty post map becomes a multipart upload, a
 * query alone becomes a urlencoded POST, and otherwise a GET is sent.
 */
package cn.fensadex.ui;

import android.util.Base64;

import cn.fensadex.common.AppConfig;
import cn.fensadex.common.DesCipher;
import cn.fensadex.common.ErrorListener;
import cn.fensadex.farm.AndroidApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class HttpRequestTask implements Runnable {
  /**
   * run() rewrites url with an encoded query string; after run, result holds the body or, on
   * failure, the exception message.
   */
  public String url, params, postData, result;
  public final ErrorListener callback;
  /**
   * Maximum age of a cache file in milliseconds. A cache_time key in JSON params replaces it with
   * that many seconds, and a value below 1 stops cache reads.
   */
  private long cacheTime = 24 * 3600 * 1000;  // 1 day as default

  HttpRequestTask(String url, String params, ErrorListener cb) {
    this.url = url;
    this.params = params;
    callback = cb;
  }

  /**
   * URL-encodes each name and value of an &-separated query and joins them again. A part with no
   * '=' or with '=' first is encoded whole and gets an empty value, so "a=b c&d" becomes
   * "a=b+c&d=". Parts whose encoding throws are dropped.
   */
  private String encodeQuery(String qs, String charset) {
    StringBuilder sb = new StringBuilder(32);
    boolean fst = true;
    for (String x : qs.split("&")) {
      try {
        String k, v;
        int p = x.indexOf("=");
        if (p > 0) {
          k = URLEncoder.encode(x.substring(0, p), charset);
          v = URLEncoder.encode(x.substring(p + 1), charset);
        } else {
          k = URLEncoder.encode(x, charset);
          v = "";
        }
        if (fst) fst = false;
        else sb.append('&');
        sb.append(k).append('=').append(v);
      } catch (Exception e) {/**/}
    }
    return sb.toString();
  }

  /**
   * Gives the same name=value&... form as encodeQuery, built from the keys of a JSON object; keys
   * whose value can't be read as a string or can't be encoded are skipped.
   */
  private String encodeJson(JSONObject jo, String charset) {
    final Iterator<String> it = jo.keys();
    final StringBuilder sb = new StringBuilder(32);
    boolean fst = true;
    while (it.hasNext()) {
      final String key = it.next();
      try {
        String k = URLEncoder.encode(key, charset);
        String v = URLEncoder.encode(jo.getString(key), charset);
        if (fst) fst = false;
        else sb.append('&');
        sb.append(k).append('=').append(v);
      } catch (Exception e) {/**/}
    }
    return sb.toString();
  }

  /**
   * Maps a file extension, compared without regard to case, to a multipart Content-Type. Names
   * with no dot, or whose last dot is the first character (".png"), get application/octet-stream.
   */
  private String guessMimeType(String filename) {
    final int pos = filename.lastIndexOf('.');
    if (pos < 1) return "application/octet-stream";
    final String ext = filename.substring(pos + 1).toLowerCase(Locale.US);
    if (ext.equals("png")) {
      return "image/png";
    }
    if (ext.equals("gif")) {
      return "image/gif";
    }
    if (ext.equals("jpg") || ext.equals("jpeg")) {
      return "image/jpeg";
    }
    if (ext.equals("htm") || ext.equals("html")) {
      return "text/html";
    }
    if (ext.equals("txt") || ext.equals("log")) {
      return "text/plain";
    }
    if (ext.equals("zip")) {
      return "application/zip";
    }
    return "application/octet-stream";
  }

  /**
   * Must be called before run(). A value that starts with '{' is read as JSON, anything else as
   * key=value pairs, and each value names a file to upload.
   */
  public void setPostData(String json) {
    postData = json;
  }

  @Override
  public void run() {
    JSONObject jsQuery, jsPost;
    // "base64" acts as a pseudo-charset: encoding then uses utf-8 and the body is returned
    // Base64-encoded.
    String charset = "utf-8";
    int errorno = 0;
    result = "";
    // Only a params string of exactly "false" turns the cache off; every other path leaves it on.
    boolean tryCache = true;
    try {
      // The key covers the URL, postData and query params, so a change in any of them maps to a
      // different cache file.
      final MessageDigest md5er = MessageDigest.getInstance("MD5");
      md5er.update(url.getBytes());
      if (postData != null) md5er.update(postData.getBytes());
      jsQuery = null;
      if (params != null) {
        // An empty params string counts as no params.
        if (params.length() < 1) {
          params = null;
        } else if (params.charAt(0) == '{') {
          jsQuery = new JSONObject(params);
          // charset and cache_time are control keys. They are removed before the object is hashed
          // and sent, so they reach neither the server nor the cache key.
          if (jsQuery.has("charset")) {
            charset = jsQuery.getString("charset").toLowerCase(Locale.US);
            jsQuery.remove("charset");
          }
          if (jsQuery.has("cache_time")) {
            cacheTime = jsQuery.getInt("cache_time") * 1000L;
            jsQuery.remove("cache_time");
          }
          if (jsQuery.length() > 0) {
            md5er.update(jsQuery.toString().getBytes());
            params = encodeJson(jsQuery, charset.equals("base64") ? "utf-8" : charset);
          } else {
            params = null;
          }
          // jsQuery is kept only when there is postData, where its fields become plain multipart
          // parts; otherwise only the encoded params are sent.
          if (postData == null || postData.length() < 1) {
            jsQuery = null;
          }
        } else {
          if (params.indexOf('=') > 0) {   // <key1>=<value1>&<key2>=<value2>...
            md5er.update(params.getBytes());
            // With postData present, the pairs are also kept as JSON for multipart fields; here a
            // part with no name before '=' becomes a key with an empty value.
            if (postData != null && postData.length() > 0) {
              jsQuery = new JSONObject();
              for (String x : params.split("&")) {   // format: key=value&key=value&key=...
                int p = x.indexOf('=');
                String k, v;
                if (p < 1) {
                  k = x;
                  v = "";
                } else {
                  k = x.substring(0, p);
                  v = x.substring(p + 1);
                }
                jsQuery.put(k, v);
              }
            } else {
              jsQuery = null;
            }
            // This form is always encoded as utf-8, because no charset can be given in it.
            params = encodeQuery(params, "utf-8");
          } else if (params.equals("true") || params.equals("false") || Charset.isSupported(params)) {
            if (params.equals("true")) tryCache = true;
            else if (params.equals("false")) tryCache = false;
            else charset = params.toLowerCase(Locale.US);
            params = null;
            jsQuery = null;
          } else {
            // Other text without '=' stays in params and is sent as the raw POST body, neither
            // encoded nor hashed.
            jsQuery = null;
          }
        }
      }
      if (postData == null || postData.length() < 1) {
        jsPost = null;
      } else if (postData.charAt(0) == '{') {
        jsPost = new JSONObject(postData);
      } else {
        jsPost = new JSONObject();
        for (String x : postData.split("&")) {  // format: key=value&key=value&key=...
          int p = x.indexOf('=');
          // Pairs with no name before '=' are skipped here, whereas in params they become keys
          // with empty values.
          if (p < 1) continue;
          final String k = x.substring(0, p), v = x.substring(p + 1);
          jsPost.put(k, v);
        }
      }
      int p = url.indexOf('?');
      // Only the part after the first '?' is re-encoded; a '?' at index 0 leaves the URL as it is.
      if (p > 0) url = url.substring(0, p + 1) + encodeQuery(url.substring(p + 1), charset.equals("base64") ? "utf-8" : charset);
      final byte[] md5 = md5er.digest();
      File fCache = null;
      if (tryCache) {
        final StringBuilder sb = new StringBuilder(64);
        // Cache files sit in a Caches folder under AppConfig.farmDir, each named by the hex MD5 of
        // its request.
        sb.append("Caches").append("/").append(DesCipher.toHex(md5));
        fCache = new File(AppConfig.farmDir, sb.toString());
      }
      InputStream is;
      // A cache file is used only when caching is on, cacheTime is positive and the file's age is
      // within cacheTime. With the default 86,400,000 ms, a file written 25 hours ago is fetched
      // again.
      if (fCache != null && cacheTime >= 1 && fCache.isFile() &&
          cacheTime >= System.currentTimeMillis() - fCache.lastModified()) {
        // Cache hit
        is = new FileInputStream(fCache);
      } else {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setReadTimeout(120000);
        conn.setConnectTimeout(120000);
        // HTTP-level caching is turned off, so only the file cache decides whether a reply is
        // reused.
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("User-Agent", AppConfig.userAgent);
        if (jsPost != null && jsPost.length() > 0) {
          // The boundary mixes a hash of the posted fields with the current time so it is unlikely
          // to appear inside field values or file data.
          final String ck = "" + (jsQuery != null ? jsQuery.hashCode() : jsPost.hashCode());
          final String BOUNDARY = "--" + ck + System.currentTimeMillis(); // 数据分隔线
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
          conn.setDoInput(true);
          conn.setDoOutput(true);
          final DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
          final StringBuilder sb = new StringBuilder();
          // Plain form fields from the query are written before any file parts.
          if (jsQuery != null && jsQuery.length() > 0) {
            Iterator<String> it = jsQuery.keys();
            while (it.hasNext()) {
              String key = it.next();
              sb.setLength(0);
              sb.append("\r\n--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"");
              sb.append(key).append("\"\r\n\r\n").append(jsQuery.getString(key));
              ds.write(sb.toString().getBytes("utf-8"));
            }
          }
          Iterator<String> it = jsPost.keys();
          while (it.hasNext()) {
            String key = it.next();
            // Each post value is resolved to a local file; entries that don't name an existing
            // file are skipped without error.
            final File file = AndroidApp.resolveFile(jsPost.getString(key), true);
            if (file.isFile()) {
              InputStream fis = new FileInputStream(file);
              sb.setLength(0);
              sb.append("\r\n--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"");
              sb.append(key).append("\"; filename=\"").append(file.getName()).append("\"\r\nContent-Type: ");
              sb.append(guessMimeType(file.getName())).append("\r\n\r\n");
              ds.write(sb.toString().getBytes("utf-8"));
              byte[] buf = new byte[8192];
              int len;
              try {
                while ((len = fis.read(buf)) != -1) {
                  ds.write(buf, 0, len);
                }
              } finally {
                fis.close();
              }
            }
          }
          sb.setLength(0);
          // The closing boundary has a trailing "--" to end the multipart body.
          sb.append("\r\n--").append(BOUNDARY).append("--\r\n");
          ds.write(sb.toString().getBytes("utf-8"));
        } else {
          if (params != null && params.length() > 0) {   // POST
            // Each urlencoded POST takes the next value of the shared counter and sends it with an
            // MD5 of a fixed-prefix string built from that counter and the body length.
            conn.addRequestProperty("Request-Id", "" + ++RuntimeState.requestCounter);
            conn.setRequestProperty("Content-Length", "" + params.length());
            final String rm5 = DesCipher.md5(String.format(Locale.US, "examplesoft-%d-%d", RuntimeState.requestCounter, params.length()));
            conn.addRequestProperty("Request-Md5", rm5);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            final DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(params);
            dos.flush(); // 输出缓存
            dos.close();
          } else {    // GET
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
          }
        }
        // Any status other than 200, including other 2xx codes, ends in the catch block with
        // errorno -9.
        p = conn.getResponseCode();
        if (p != HttpURLConnection.HTTP_OK) throw new Exception("Status code: " + p);
        is = conn.getInputStream();
        // The body is copied to the cache file first and then read back from it, so the caller
        // gets the same bytes a later cache hit would return.
        if (fCache != null) {
          OutputStream os = new FileOutputStream(fCache);
          byte[] buf = new byte[8192];
          try {
            while ((p = is.read(buf)) >= 1) {
              os.write(buf, 0, p);
            }
          } catch (Exception e) {
            // A broken answer leaves no cache file to be served later
            os.close();
            fCache.delete();
            throw e;
          }
          os.close();
          is.close();
          is = new FileInputStream(fCache);
        }
      }
      // Read the whole stream; available() alone may report only part of it
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      while ((p = is.read(buf)) != -1) {
        bos.write(buf, 0, p);
      }
      is.close();
      buf = bos.toByteArray();
      if (charset.equals("base64"))
        result = Base64.encodeToString(buf, Base64.DEFAULT);
      else
        result = new String(buf, charset);
    } catch (Exception e) {
      // On failure, result holds the exception message, which may be null, and errorno is -9.
      result = e.getMessage();
      errorno = -9;
      e.printStackTrace();
    }
    // onError is also called on success, with errorno 0 and the body as its message, on the thread
    // that ran the task.
    if (callback != null) callback.onError(errorno, result);
  }
}
