/*
 * Receives a progress update as a single integer value.
 */
package cn.fensadex.common;

public interface ProgressListener {
    void onProgress(int progress);
}
