/*
 * Downloads one URL into a local file on the manager's executor and reports through
 * DownloadManager.instance and an optional DownloadCallback. start submits the task, and run opens
 * an HttpURLConnection and follows at most one 302 or 307 redirect. It writes the body through a
 * RandomAccessFile in 8192-byte reads and ends by moving state to 3 or 4. stop, called from
 * another thread, changes state, cancels the future and closes output. run checks for state 2 in
 * its loop and before each final report, so a stopped task keeps the state stop gave it.
 */
package cn.fensadex.common;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;

class DownloadTask implements Runnable {
    final DownloadManager manager;

    public String name;
    // -1 canceled, 0 initial, 1 paused, 2 running, 3 done, 4 failed
    public int state;
    public boolean repeat;
    public long lastUpdate;
    public long downloaded;
    public long totalSize;
    public URL url;
    /**
     * Entity tag from the last 200 response, sent back as If-Range on a ranged request.
     */
    public String etag;
    public String label;
    public DownloadCallback callback;
    public RandomAccessFile output;
    /**
     * When non-empty, the first request is a form-encoded POST carrying this body.
     */
    public String postBody;
    /**
     * Once a redirect sets this, later connections go here instead of url and use GET.
     */
    public URL redirectUrl;

    /**
     * The target file; when null, run derives it from the URL path under AppConfig.farmDir.
     */
    public File file;

    private Future future;

    public DownloadTask(DownloadManager mgr, URL u, String v) {
        manager = mgr;
        url = u;
        name = v;
        state = 0;
        repeat = false;
        lastUpdate = 0;
        downloaded = 0;
        totalSize = 0;
    }

    /**
     * Returns a configured connection with any POST body already written, or null if any step
     * throws.
     */
    private HttpURLConnection openConnection() {
        HttpURLConnection conn = null;
        try {
            URL uu = (null != redirectUrl) ? redirectUrl : url;
            Log.i("download", uu.toString());
            conn = (HttpURLConnection) uu.openConnection();
            // 30-second connect and read timeouts, and the request asks the server to close the
            // connection after replying.
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "close");
            // Only when bytes are already counted does the request ask for a range, passing etag
            // as If-Range so the server sends the whole body if the file changed.
            if (downloaded > 0) {
                String text = "bytes=" + downloaded + "-" + totalSize;
                conn.setRequestProperty("Range", text);
                conn.setRequestProperty("If-Range", etag);
            }
            // After a redirect the request is always GET, even when postBody is set.
            if (null != redirectUrl || null == postBody || postBody.length() < 1) {
                conn.setRequestMethod("GET");
            } else {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.writeBytes(postBody);
                out.flush();
                out.close();
            }
        } catch (Exception ex) {
            conn = null;
        }
        return conn;
    }

    private static boolean isInsideFarmDir(File target) {
        try {
            // Canonical paths resolve "..", "." and symbolic links, so a URL path such as "/../x"
            // cannot lead outside farmDir.
            String base = new File(AppConfig.farmDir, ".").getCanonicalPath();
            String path = target.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/data/farm2/a" from matching a base
            // of "/data/farm".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public void stop(boolean deleteExisting) {
        if (state == 2) {
            // When every byte has been received, the task counts as done rather than paused or
            // canceled.
            if (totalSize > 0 && totalSize == downloaded) {
                state = 3;
            } else {
                if (deleteExisting) {
                    state = -1;
                } else {
                    state = 1;
                }
            }
            // Setting state first makes run's loop exit at its next check, and cancel(true) also
            // interrupts the worker thread.
            if (null != future) {
                try {
                    future.cancel(true);
                } catch (Exception e) {}
                future = null;
            }
            if (null != output) {
                try {
                    output.close();
                } catch (Exception e) {}
                output = null;
            }
            DownloadManager.instance.notifyItemStopped(this);
        }
    }

    public void start(boolean forceEvenCanceled) {
        // Only states 0 and 1 start, plus -1 when forced; running, done and failed tasks are left
        // alone.
        if (state >= 2 || (!forceEvenCanceled && state == -1)) {
            return;
        }
        DownloadManager.instance.notifyItemStarted(this);
        future = DownloadManager.instance.executor.submit(this);
    }

    @Override
    public void run() {
        // Each run starts counting from zero and marks the task running before any network work.
        downloaded = 0;
        state = 2;

        boolean inside = true;
        // A preset file skips the containment check; only the path derived from the URL is
        // checked.
        if (null == file) {
            file = new File(AppConfig.farmDir, url.getFile());
            inside = isInsideFarmDir(file);
        }

        // Outside farmDir no connection is opened, and the null then fails at getResponseCode,
        // which the catch below turns into state 4.
        HttpURLConnection conn = inside ? openConnection() : null;
        try {
            int code = conn.getResponseCode();
            // A 304 deletes the local file and still finishes with state 3 and no error message.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                try {
                    file.delete();
                } catch (Exception e) {}
            } else {
                if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == 307) {
                    // A non-null string from the callback vetoes the redirect and becomes the
                    // failure message.
                    if (null != callback) {
                        String text = callback.checkResponse(conn, name);
                        if (null != text) {
                            throw new Exception(text);
                        }
                    }
                    String text = conn.getHeaderField("Location");
                    // A Location such as "/f/a.zip" is resolved against the current connection's
                    // URL; one starting with "http" is used as given.
                    if (!text.startsWith("http")) {
                        redirectUrl = new URL(conn.getURL(), text);
                    } else {
                        redirectUrl = new URL(text);
                    }
                    // The size and tag from the first response do not apply to the new location.
                    totalSize = 0;
                    etag = null;
                    conn.disconnect();
                    conn = openConnection();
                    code = conn.getResponseCode();
                }

                // A second redirect also fails here, so only one redirect is followed.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    conn.disconnect();
                    throw new Exception("error response code");
                }

                output = new RandomAccessFile(file, "rw");
                if (code == HttpURLConnection.HTTP_OK) {
                    // After a redirect the callback has already seen the first response, so it is
                    // not asked again.
                    if (null == redirectUrl && null != callback) {
                        String text = callback.checkResponse(conn, name);
                        if (null != text) {
                            throw new Exception(text);
                        }
                    }
                    etag = conn.getHeaderField("Etag");
                    output.setLength(0);
                    downloaded = 0;
                    // An unknown length of -1 becomes 0, which the row view shows as a byte count
                    // with no bar.
                    totalSize = conn.getContentLength();
                    if (totalSize < 0) {
                        totalSize = 0;
                    }
                } else {
                    // On 206, writing resumes after the bytes already in the file.
                    downloaded = output.length();
                    output.seek(downloaded);
                }

                byte[] bytes = new byte[8192];
                // Times are in microseconds, so the manager is notified at most once per 1000 µs,
                // which is 1 ms.
                long updated = System.nanoTime() / 1000;
                InputStream in = new BufferedInputStream(conn.getInputStream());
                while (state == 2) {
                    int value = in.read(bytes);
                    // output becomes null once stop has closed it.
                    if (value < 0 || null == output) {
                        break;
                    }
                    output.write(bytes, 0, value);
                    downloaded += value;
                    long now = System.nanoTime() / 1000;
                    if (updated + 1000 <= now) {
                        DownloadManager.instance.notifyItemChanged(this);
                        updated = now;
                    }
                }
                try {
                    output.close();
                    in.close();
                } catch (Exception e) {}

                // A task stopped during the loop gets no success callback.
                if (state == 2 && callback != null) {
                    callback.onFinished(name, file, false);
                }
            }

            if (state == 2) { // a task stopped meanwhile keeps the state stop() gave it
                state = 3;
                DownloadManager.instance.onItemFinished(this, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (state == 2) { // a task stopped meanwhile keeps the state stop() gave it
                state = 4;
                if (callback != null) {
                    callback.onFinished(name, file, true);
                }
                DownloadManager.instance.onItemFinished(this, e.getMessage());
            }
            // output may already be null here, and any error from closing it is ignored.
            try {
                output.close();
            } catch (Exception ex) {}
        }
        if (null != conn) {
            try {
                conn.disconnect();
            } catch (Exception e) {}
        }
        // The references are dropped whether the run succeeded, failed or was stopped.
        output = null;
        future = null;
    }
};
