/*
 * Carries out app commands that need threads or dialogs; most answer "void" at once and report
 * later through a ResultCallback tied to a page and a result code. Pickers and dialogs are built
 * on the UI thread, and HTTP requests run on a thread of their own. The constructor starts a
 * background update check when the stored check time is more than a day old. createView builds the
 * named view by reflection on the UI thread, waits for it, and answers the key processCommand uses
 * to reach it.
 */
package cn.fensadex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import cn.fensadex.common.ErrorListener;
import cn.fensadex.farm.AndroidApp;

import java.lang.reflect.Constructor;

/**
 * The native helpers that pages call through the app: pickers, HTTP requests, views over the page
 * and the update check.
 */
public class RuntimeState {
  public static int requestCounter = 0;
  final AndroidApp app;
  ScriptableView scriptable;
  String error;

  public RuntimeState(AndroidApp app) {
    this.app = app;
    int checked = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getInt("checkVer", 0);
    // checkVer holds epoch seconds. When it was never stored it is 0, which always passes; a check
    // 25 hours ago gives 90000 > 86400, so another check runs.
    if (System.currentTimeMillis() / 1000 - checked > 24 * 3600) {
      new Thread(new UpdateChecker(this)).start();
    }
  }

  public String getString(int id) {
    return app.getString(id);
  }

  public ErrorListener newCallback(BrowserPage page, int codeId) {
    return new ResultCallback(this, codeId, page);
  }

  void showUpdate(final String title, final String description, final String url) throws InterruptedException {
    Activity current;
    while ((current = app.getCurrentActivity()) == null) Thread.sleep(200);  // the check may end before the first screen shows
    final Activity activity = current;
    // Dialogs need the UI thread; OK opens the address in a viewing activity, and the other two
    // buttons go to the dismiss and cancel listeners.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(description)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
              }
            })
            .setNeutralButton(android.R.string.no, new DismissClickListener(RuntimeState.this))
            .setNegativeButton(android.R.string.cancel, new CancelClickListener(RuntimeState.this)).show();
      }
    });
  }

  public String datePicker(final BrowserPage page, final int codeId) {
    final Activity activity = page.getActivity();
    activity.runOnUiThread(new Runnable() {
      public void run() {
        DatePicker dp = new DatePicker(activity);
        new AlertDialog.Builder(activity).setView(dp)
            .setPositiveButton(android.R.string.ok, new DatePickClickListener(RuntimeState.this, dp, page, codeId))
            .setNegativeButton(android.R.string.cancel, new CancelClickListener(RuntimeState.this)).show();
      }
    });
    return "void";
  }

  public String timePicker(final BrowserPage page, final int codeId) {
    final Activity activity = page.getActivity();
    activity.runOnUiThread(new Runnable() {
      public void run() {
        TimePicker tp = new TimePicker(activity);
        new AlertDialog.Builder(activity).setView(tp)
            .setPositiveButton(android.R.string.ok, new TimePickClickListener(RuntimeState.this, page, codeId, tp))
            .setNegativeButton(android.R.string.cancel, new CancelClickListener(RuntimeState.this)).show();
      }
    });
    return "void";
  }

  public String httpRequest(BrowserPage page, int codeId, String url, String params, String postData) {
    // The url is resolved against the page first; postData may be null.
    HttpRequestTask task = new HttpRequestTask(page.resolveUrl(url), params, new ResultCallback(this, codeId, page));
    task.setPostData(postData);
    new Thread(task).start();
    return "void";
  }

  /** Makes a ScriptButton or ScriptCheckBox on the UI thread, lays it over the page and answers its key. */
  public synchronized String createView(final BrowserPage page, String type, String args) throws Exception {
    // The class comes from the type argument, so "Button" gives cn.fensadex.ui.ScriptButton, which
    // needs a (Context, String, BrowserPage) constructor.
    Constructor constructor = Class.forName("cn.fensadex.ui.Script" + type)
        .getConstructor(Context.class, String.class, BrowserPage.class);
    ReflectiveInstantiator instantiator = new ReflectiveInstantiator(this, constructor, page, args);
    // Both fields are cleared before each creation; the method is synchronized, so only one
    // creation at a time uses them.
    scriptable = null;
    error = null;
    synchronized (instantiator) {
      page.getActivity().runOnUiThread(instantiator);
      // The wait is skipped when the creation has already finished and lasts at most 10 s; if
      // there is still no view, the answer is "false".
      if (scriptable == null && error == null) instantiator.wait(10000);
    }
    if (scriptable == null) return "false";
    final View view = (View) scriptable;
    // A fresh id makes the key unique; for example, id 5 gives "view5".
    view.setId(View.generateViewId());
    page.putScriptableView(scriptable);
    page.getActivity().runOnUiThread(new Runnable() {
      public void run() {
        page.getView().addView(view);
      }
    });
    return AndroidApp.toObjectKey(view.getId());
  }
}
