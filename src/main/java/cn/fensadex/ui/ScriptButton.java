/*
 * Android Button that script code can create and drive by method name. The constructor parses its
 * argument string into key/value settings and applies them once. invoke takes the method name from
 * arguments[2], handles button methods itself and hands any other name to ViewScriptSupport. Each
 * call clears lastError, and if arguments[1] is non-null afterwards it becomes "Usage: Button."
 * plus that text, readable through the lastError method or getError. Once setEvent enables clicks,
 * each click runs the view's onclick script on the page.
 */
package cn.fensadex.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import cn.fensadex.farm.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class ScriptButton extends Button implements View.OnClickListener, ScriptableView {
  private BrowserPage runner;
  private String lastError;

  /**
   * Builds a button with a null Context, with no page and no settings.
   */
  protected ScriptButton() {
    super(null);
  }

  public ScriptButton(Context context, String args, BrowserPage runner) {
    super(context);
    this.runner = runner;
    setValues(ViewScriptSupport.parseArgs(args));
  }

  /**
   * Keys handled here are enabled, text, color, align and multiline; any other key goes to
   * ViewScriptSupport.setAttribute. Color.parseColor throws on an unknown color, which aborts
   * construction.
   */
  private void setValues(Map<String, String> m) {
    if (m == null || m.size() < 1) return;
    for (String k : m.keySet()) {
      String v = m.get(k);
      if (k.equals("enabled")) setEnabled(!AndroidApp.toBoolean(v));
      else if (k.equals("text")) setText(v);
      else if (k.equals("color")) setTextColor(Color.parseColor(v));
      else if (k.equals("align")) setGravity(ViewScriptSupport.parseAlign(v));
      else if (k.equals("multiline")) setSingleLine(AndroidApp.toBoolean(v));
      else ViewScriptSupport.setAttribute(this, k, v);
    }
  }

  @Override
  public String invoke(int instanceId, String[] arguments, BrowserPage runner) {
    // The method's own arguments start at index 3, so argc counts only those.
    String result, mtName = arguments[2];
    // Reading lastError doesn't clear it, so it lasts until some other method is called.
    if (mtName.equals("lastError")) {
      result = lastError == null ? "" : lastError;
    } else {
      int argc = arguments.length - 3;
      lastError = null;
      if (mtName.equals("setEvent")) {
        // setEvent expects an event name at index 3 and a flag at index 4; "click" is the only
        // event handled, and any other returns "false".
        if (arguments[3].equals("click")) {
          setOnClickListener(!AndroidApp.toBoolean(arguments[4]) ? this : null);
          result = "true";
        } else {
          result = "false";
        }
      } else if (mtName.equals("setText")) {   // (void setText(String text))
        if (argc == 1) {
          setText(arguments[3]);
          result = "void";
        } else {
          // A wrong argument count still returns "void" but puts the usage text in arguments[1],
          // which becomes lastError below.
          arguments[1] = "setText(string)";
          result = "void";
        }
      } else if (mtName.equals("getText")) {   // (String getText())
        result = "" + getText();
      } else if (mtName.equals("setColor")) {  // (void setColor(String color))
        if (argc == 1) {
          setTextColor(Color.parseColor(arguments[3]));
          result = "void";
        } else {
          arguments[1] = "setColor(string)";
          result = "void";
        }
      } else if (mtName.equals("getColor")) {  // (String getColor())
        // The color comes back as a signed decimal ARGB int, so opaque black is "-16777216", not
        // the "#RRGGBB" form that setColor accepts.
        result = "" + getCurrentTextColor();
      } else if (mtName.equals("setAlign")) {  // (void setAlign(String align))
        if (argc == 1) {
          setGravity(ViewScriptSupport.parseAlign(arguments[3]));
          result = "void";
        } else {
          arguments[1] = "setAlign(string)";
          result = "void";
        }
      } else if (mtName.equals("getAlign")) {  // (String getAlign())
        result = ViewScriptSupport.alignName(getGravity());
      } else if (mtName.equals("setEnabled")) {   // (void setEnabled(boolean onOff))
        if (argc == 1) {
          setEnabled(!AndroidApp.toBoolean(arguments[3]));
          result = "void";
        } else {
          arguments[1] = "setEnabled(boolean)";
          result = "void";
        }
      } else if (mtName.equals("isEnabled")) { // (String isEnabled())
        result = "" + isEnabled();
      } else if (mtName.equals("setPadding")) {   // (void setPadding(%same as css)
        // Follows CSS shorthand: one value for all sides, two for vertical then horizontal, three
        // for top, horizontal, bottom, four for top, right, bottom, left. For example "1","2","3"
        // gives top 1, left and right 2, bottom 3.
        if (argc > 0) {
          int l, t, r, b;
          if (argc == 1) {
            l = t = r = b = Integer.parseInt(arguments[3]);
          } else if (argc == 2) {
            t = b = Integer.parseInt(arguments[3]);
            l = r = Integer.parseInt(arguments[4]);
          } else {
            t = Integer.parseInt(arguments[3]);
            r = Integer.parseInt(arguments[4]);
            b = Integer.parseInt(arguments[5]);
            l = argc == 3 ? r : Integer.parseInt(arguments[6]);
          }
          setPadding(l, t, r, b);
          result = "void";
        } else {
          arguments[1] = "setPadding(same as css)";
          result = "void";
        }
      } else {
        // Any other method name falls through to the generic view methods in ViewScriptSupport.
        result = ViewScriptSupport.invoke(this, arguments, runner);
      }
      // A null result is sent as the text "null".
      if (result == null) result = "null";
      if (arguments[1] != null) {
        lastError = "Usage: Button." + arguments[1];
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
    return "setText getText setColor getColor setAlign getAlign setEnabled isEnabled setPadding " + ViewScriptSupport.getMethods();
  }

  @Override
  public void onClick(View v) {
    // The handler runs as a script on the page, addressed by the object key derived from this
    // view's id; with no page set, the click is ignored.
    final String cmd = AndroidApp.toObjectKey(getId()) + ".onclick()";
    if (runner != null) runner.loadScript(cmd);
  }
}
