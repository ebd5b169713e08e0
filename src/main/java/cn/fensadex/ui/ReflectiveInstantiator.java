/*
 * Builds a ScriptableView by reflection from the page's activity, the argument string and the
 * page, stores the view or the error text in shared state, then wakes any thread waiting on this
 * object.
 */
package cn.fensadex.ui;

import java.lang.reflect.Constructor;

class ReflectiveInstantiator implements Runnable {
  final RuntimeState state;
  Constructor constructor;
  BrowserPage runner;
  String args;

  ReflectiveInstantiator(RuntimeState state, Constructor constructor, BrowserPage runner, String args) {
    this.state = state;
    this.constructor = constructor;
    this.runner = runner;
    this.args = args;
  }

  public void run() {
    try {
      state.scriptable = (ScriptableView) constructor.newInstance(runner.getActivity(), args, runner);
    } catch (final Exception e) {
      state.error = e.getMessage();
    }
    synchronized (this) {
      notify();
    }
  }
}
