package cn.fensadex.common;

import java.util.Map;

class TablesRunnable implements Runnable {
    final SynchroManager owner;
    private Map<String, TableInfo> tables;

    public TablesRunnable(SynchroManager mgr, Map<String, TableInfo> map) {
        owner = mgr;
        tables = map;
    }

    /**
     * Null tables do nothing. Exceptions from synchroTables are printed and swallowed, not
     * passed to the executor.
     */
    public void run() {
        try {
            if (null != tables) {
                owner.synchroTables(tables);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
