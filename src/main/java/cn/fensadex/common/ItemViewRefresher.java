/*
 * Rebinds one visible download row through the adapter's getView, reusing the row's existing child
 * view.
 */
package cn.fensadex.common;

import android.view.View;

class ItemViewRefresher
implements Runnable {
    final DownloadManager.DownloadActivity activity;
    final int position;

    ItemViewRefresher(DownloadManager.DownloadActivity v, int n) {
        this.activity = v;
        this.position = n;
    }

    @Override
    public void run() {
        // The child index is the position minus the first visible one: position 12 with row 10
        // first is child 2.
        int n = this.position - this.activity.listView.getFirstVisiblePosition();
        if (n >= 0 && this.position <= this.activity.listView.getLastVisiblePosition()) {
            View view = this.activity.listView.getChildAt(n);
            if (null != view) {
                this.activity.adapter.getView(this.position, view, this.activity.listView);
            }
        }
    }
}
