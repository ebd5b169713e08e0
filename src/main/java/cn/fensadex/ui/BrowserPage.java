package cn.fensadex.ui;

import android.app.Activity;

import cn.fensadex.common.BrowserView;

/**
 * A page shown in the app: the native side reaches it, its views and its activity through this.
 */
public interface BrowserPage {

  public String getName();

  public ScriptableView getScriptableView(int id);

  public void putScriptableView(ScriptableView view);

  /** Runs the script in the page, on the UI thread. */
  public void loadScript(String js);

  public void navigate(String url, boolean immediate);

  public Activity getActivity();

  public BrowserView getView();

  /** "true" goes back in the history, "dialog" or nothing leaves the back key alone, else an address to go to. */
  public void setGoBack(String policy);

  public String resolveUrl(String url);
}
