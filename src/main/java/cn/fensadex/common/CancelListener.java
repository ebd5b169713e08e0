/*
 * Dialog button handler that cancels its dialog whatever button was pressed; the long-click
 * listener passed in is only stored.
 */
package cn.fensadex.common;

import android.content.DialogInterface;

class CancelListener
implements DialogInterface.OnClickListener {
    final ItemLongClickListener owner;

    CancelListener(ItemLongClickListener listener) {
        this.owner = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.cancel();
    }
}
