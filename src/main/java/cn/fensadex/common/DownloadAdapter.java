/*
 * List adapter over the download manager's tasks. Each row is a DownloadItemView, reused when the
 * list passes back an old row, and bound to the task at that position.
 */
package cn.fensadex.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

class DownloadAdapter
extends BaseAdapter {
    final DownloadManager manager;

    DownloadAdapter(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public int getCount() {
        // Counts the shared singleton's list, while getItem reads the manager passed in.
        // DownloadActivity passes the singleton, so both see the same list.
        return DownloadManager.instance.count();
    }

    @Override
    public Object getItem(int n) {
        if (n < 0 || n >= this.manager.downloads.size()) {
            return null;
        }
        return this.manager.downloads.get(n);
    }

    @Override
    public long getItemId(int n) {
        return n;
    }

    @Override
    public View getView(int n, View view, ViewGroup group) {
        DownloadItemView itemView = null == view ? new DownloadItemView(this.manager, group.getContext()) : (DownloadItemView)view;
        itemView.bind((DownloadTask)this.getItem(n));
        return itemView;
    }
}
