/*
 * Dialog click handler that restarts its item through the shared DownloadManager instance,
 * whichever button was clicked, then dismisses the dialog.
 */
package cn.fensadex.common;

import android.content.DialogInterface;

class RestartItemListener
implements DialogInterface.OnClickListener {
    final ItemLongClickListener owner;
    final DownloadTask item;

    RestartItemListener(ItemLongClickListener listener, DownloadTask task) {
        this.owner = listener;
        this.item = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        DownloadManager.instance.restartItem(this.item);
        dialogInterface.dismiss();
    }
}
