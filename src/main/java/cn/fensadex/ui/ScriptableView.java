package cn.fensadex.ui;

public interface ScriptableView {
  /**
   * Calls a script method: arguments[2] names the method, its arguments follow it.
   * @return Result of the method as text.
   */
  public String invoke(int instanceId, String[] arguments, BrowserPage runner);
  
  /**
   * @return Last error of invoking method
   */
  public String getError();
  
  /**
   * @return Space-separated names of the supported methods.
   */
  public String getMethods();
  
  /**
   * @return Id of the view.
   */
  public int getId();
}
