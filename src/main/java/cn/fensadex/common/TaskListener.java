package cn.fensadex.common;

/**
 * Listener receiving a start notice and then int progress sizes.
 */
public interface TaskListener {
    void onStart();
    void onProgress(int size);
}
