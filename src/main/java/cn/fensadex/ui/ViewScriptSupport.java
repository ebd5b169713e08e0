/*
 * Gives the views that pages lay over themselves their shared script methods and helpers. invoke
 * reads the method name from slot 2 and its arguments from slot 3 on, as processCommand lays them
 * out, and answers a string. Position and size live in AbsoluteLayout parameters written through
 * setAttribute, while parseAlign and alignName convert between text and Gravity.
 */
package cn.fensadex.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import cn.fensadex.farm.AndroidApp;

import java.util.HashMap;
import java.util.Map;

/**
 * What every view that a page lays over itself shares: its frame in pixels (x, y, width, height),
 * its visibility and its removal.
 */
public class ViewScriptSupport {

  public static int parseAlign(String align) {
    // Any other text, "left" included, gives left aligned and vertically centred.
    if (align.equalsIgnoreCase("center")) return Gravity.CENTER;
    if (align.equalsIgnoreCase("right")) return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    return Gravity.LEFT | Gravity.CENTER_VERTICAL;
  }

  public static String alignName(int gravity) {
    // Only the horizontal bits count, so parseAlign("center") comes back as "center".
    int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
    if (horizontal == Gravity.CENTER_HORIZONTAL) return "center";
    if (horizontal == Gravity.RIGHT) return "right";
    return "left";
  }

  /** key=value&key=value */
  static Map<String, String> parseArgs(String args) {
    Map<String, String> m = new HashMap<String, String>();
    if (args == null) return m;
    // For example, "a=1&b=&=x&c" gives {a=1, b=}: a pair needs a non-empty key before its first
    // '=', a later duplicate key wins, and values are not decoded.
    for (String pair : args.split("&")) {
      int p = pair.indexOf('=');
      if (p > 0) m.put(pair.substring(0, p), pair.substring(p + 1));
    }
    return m;
  }

  private static AbsoluteLayout.LayoutParams frameOf(View view) {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    // A view without AbsoluteLayout parameters gets a fresh wrap-content frame at 0,0, which is
    // attached only when setAttribute stores it.
    if (lp instanceof AbsoluteLayout.LayoutParams) return (AbsoluteLayout.LayoutParams) lp;
    return new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
  }

  public static void setAttribute(View view, String key, String value) {
    AbsoluteLayout.LayoutParams frame = frameOf(view);
    // A non-numeric value throws NumberFormatException, which processCommand answers as "false".
    if (key.equals("x")) frame.x = Integer.parseInt(value);
    else if (key.equals("y")) frame.y = Integer.parseInt(value);
    else if (key.equals("width")) frame.width = Integer.parseInt(value);
    else if (key.equals("height")) frame.height = Integer.parseInt(value);
    else if (key.equals("visible")) {
      // The value is read through toBoolean, so "0", "false", "no" or empty hide the view.
      view.setVisibility(AndroidApp.toBoolean(value) ? View.GONE : View.VISIBLE);
      return;
    } else return;
    view.setLayoutParams(frame);
  }

  public static String invoke(View view, String[] arguments, BrowserPage runner) {
    String mtName = arguments[2];
    int argc = arguments.length - 3;
    if (mtName.equals("setFrame")) {   // (void setFrame(int x, int y, int width, int height))
      // A wrong argument count writes the usage text into slot 1 and still answers "void".
      if (argc != 4) {
        arguments[1] = "setFrame(x, y, width, height)";
      } else {
        String[] keys = {"x", "y", "width", "height"};
        for (int i = 0; i < 4; i++) setAttribute(view, keys[i], arguments[3 + i]);
      }
      return "void";
    } else if (mtName.equals("getFrame")) {   // (String getFrame()) "x,y,width,height"
      AbsoluteLayout.LayoutParams frame = frameOf(view);
      // Wrap-content sizes show as -2, so a fresh frame gives "0,0,-2,-2".
      return frame.x + "," + frame.y + "," + frame.width + "," + frame.height;
    } else if (mtName.equals("setVisible")) {   // (void setVisible(boolean onOff))
      if (argc != 1) arguments[1] = "setVisible(boolean)";
      else setAttribute(view, "visible", arguments[3]);
      return "void";
    } else if (mtName.equals("isVisible")) {   // (boolean isVisible())
      return "" + (view.getVisibility() == View.VISIBLE);
    } else if (mtName.equals("remove")) {   // (void remove())
      ((ViewGroup) view.getParent()).removeView(view);
      return "void";
    }
    return "false";
  }

  public static String getMethods() {
    return "setFrame getFrame setVisible isVisible remove";
  }
}
