/*
 * Sends the TimePicker's hour and minute as text to the script page under codeId when the dialog
 * button is clicked.
 */
package cn.fensadex.ui;

import android.content.DialogInterface;
import android.widget.TimePicker;

class TimePickClickListener implements DialogInterface.OnClickListener {
  final RuntimeState state;
  TimePicker tp;
  BrowserPage runner;
  int codeId;

  TimePickClickListener(RuntimeState state, BrowserPage runner, int codeId, TimePicker tp) {
    this.state = state;
    this.runner = runner;
    this.codeId = codeId;
    this.tp = tp;
  }

  public void onClick(DialogInterface dialog, int which) {
    // Neither part is zero-padded, so hour 9 and minute 5 are sent as "9:5".
    state.app.sendResult(runner, "app", codeId, tp.getCurrentHour() + ":" + tp.getCurrentMinute());
  }
}
