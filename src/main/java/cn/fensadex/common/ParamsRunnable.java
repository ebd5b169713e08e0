package cn.fensadex.common;

import java.util.Map;

class ParamsRunnable implements Runnable {
    final SynchroManager owner;
    private Map params;

    public ParamsRunnable(SynchroManager mgr, Map map) {
        owner = mgr;
        params = map;
    }

    /**
     * Null params does nothing. Exceptions from synchroTables are printed and swallowed, not
     * passed to the executor.
     */
    public void run() {
        try {
            if (null != params) {
                owner.synchroTables(params);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
