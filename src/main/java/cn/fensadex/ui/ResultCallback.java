/*
 * Turns an ErrorListener report into a reply to the script page under codeId: any nonzero errorno
 * sends "false", success with no message sends "true", and success with text passes that text on.
 */
package cn.fensadex.ui;

import cn.fensadex.common.ErrorListener;

class ResultCallback implements ErrorListener {
  final RuntimeState state;
  private final int codeId;
  private final BrowserPage runner;
  private String value;

  public ResultCallback(RuntimeState state, int codeId, BrowserPage runner) {
    this.state = state;
    this.codeId = codeId;
    this.runner = runner;
  }

  public String getValue() {
    return value;
  }

  public void onError(int errorno, String message) {
    if (errorno != 0) {
      state.app.sendResult(runner, "app", codeId, "false");
    } else if (message == null) {
      state.app.sendResult(runner, "app", codeId, "true");
    } else {
      state.app.sendResult(runner, "app", codeId, message);
    }
  }

  public void setValue(String value) {
    this.value = value;
  }
}
