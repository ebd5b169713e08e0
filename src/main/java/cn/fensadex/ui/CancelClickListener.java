/*
 * Dialog button listener that keeps the shared runtime state but takes no action when clicked.
 */
package cn.fensadex.ui;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
  final RuntimeState state;

  CancelClickListener(RuntimeState state) {
    this.state = state;
  }

  public void onClick(DialogInterface dialog, int which) {
    // DO NOTHING
  }
}
