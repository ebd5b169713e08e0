/*
 * CheckBox counterpart of the scriptable button. Its constructor arguments set the checked state
 * or go to ViewScriptSupport.setAttribute. invoke handles setEvent, isChecked and setChecked
 * itself and passes other names on, and usage errors become "Usage: CheckBox." plus the text in
 * lastError. Once clicks are enabled, each one runs the view's onclick script on the page.
 */
package cn.fensadex.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import cn.fensadex.farm.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class ScriptCheckBox extends CheckBox implements View.OnClickListener, ScriptableView {
  private BrowserPage runner;
  private String lastError;

  protected ScriptCheckBox() {
    super(null);
  }

  public ScriptCheckBox(Context context, String args, BrowserPage runner) {
    super(context);
    this.runner = runner;
    setValues(ViewScriptSupport.parseArgs(args));
  }

  private void setValues(Map<String, String> m) {
    if (m == null || m.size() < 1) return;
    for (String k : m.keySet()) {
      String v = m.get(k);
      if (k.equals("checked")) setChecked(!AndroidApp.toBoolean(v));
      else ViewScriptSupport.setAttribute(this, k, v);
    }
  }

  @Override
  public String invoke(int instanceId, String[] arguments, BrowserPage runner) {
    String result, mtName = arguments[2];
    if (mtName.equals("lastError")) {
      result = lastError == null ? "" : lastError;
    } else {
      int argc = arguments.length - 3;
      lastError = null;
      if (mtName.equals("setEvent")) {
        // The flag is read before the event name is checked, so setEvent needs both index 3 and
        // index 4 even for an unknown event.
        final boolean onOff = !AndroidApp.toBoolean(arguments[4]);
        if (arguments[3].equals("click")) {
          setOnClickListener(onOff ? this : null);
          result = "true";
        } else {
          result = "false";
        }
      } else if (mtName.equals("isChecked")) {   // (boolean isChecked())
        result = "" + isChecked();
      } else if (mtName.equals("setChecked")) {   // (void setChecked(boolean onOff))
        if (argc == 1) {
          setChecked(!AndroidApp.toBoolean(arguments[3]));
          result = "void";
        } else {
          // A wrong argument count returns "void" and leaves the usage text to become lastError.
          arguments[1] = "setChecked(boolean)";
          result = "void";
        }
      } else {
        result = ViewScriptSupport.invoke(this, arguments, runner);
      }
      if (result == null) result = "null";
      if (arguments[1] != null) {
        lastError = "Usage: CheckBox." + arguments[1];
      }
    }
    return result;
  }

  @Override
  public String getError() {
    return lastError;
  }

  @Override
  public String getMethods() {
    return "isChecked setChecked " + ViewScriptSupport.getMethods();
  }

  @Override
  public void onClick(View v) {
    // Runs the same onclick script form as the button, keyed by this view's id.
    final String cmd = AndroidApp.toObjectKey(getId()) + ".onclick()";
    if (runner != null) runner.loadScript(cmd);
  }
}
