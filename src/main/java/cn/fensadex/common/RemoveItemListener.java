package cn.fensadex.common;

import android.content.DialogInterface;

class RemoveItemListener
implements DialogInterface.OnClickListener {
    final ItemLongClickListener owner;
    final DownloadTask item;

    RemoveItemListener(ItemLongClickListener listener, DownloadTask task) {
        this.owner = listener;
        this.item = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        DownloadManager.instance.restartItem(this.item);
        dialogInterface.dismiss();
    }
}
