/*
 * Reads the date chosen in a DatePicker when the dialog button is clicked and sends it as text to
 * the script page through sendResult, tagged with the caller's codeId.
 */
package cn.fensadex.ui;

import android.content.DialogInterface;
import android.widget.DatePicker;

class DatePickClickListener implements DialogInterface.OnClickListener {
  final RuntimeState state;
  DatePicker dp;
  BrowserPage runner;
  int codeId;

  DatePickClickListener(RuntimeState state, DatePicker dp, BrowserPage runner, int codeId) {
    this.state = state;
    this.dp = dp;
    this.runner = runner;
    this.codeId = codeId;
  }

  public void onClick(DialogInterface dialog, int which) {
    // DatePicker months count from zero, hence the +1; month index 0 with day 5 gives "-01-05"
    // after the four-digit year.
    String d = String.format("%04d-%02d-%02d", dp.getYear(), dp.getMonth() + 1, dp.getDayOfMonth());
    state.app.sendResult(runner, "app", codeId, d);
  }
}
