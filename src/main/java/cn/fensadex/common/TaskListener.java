package cn.fensadex.common;

/**
 * Listener told when the list changes and which position made progress.
 */
public interface TaskListener {
    void onListChanged();
    void onProgress(int position);
}
