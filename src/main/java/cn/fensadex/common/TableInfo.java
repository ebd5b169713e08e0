package cn.fensadex.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class TableInfo {
    final SynchroManager owner;
    public String tableName;
    public String memberColumn;
    public String primaryKey;
    public int lastime;

    public int syncType;
    public Map<String, String> relateColumns;
    public List<String> childTables;
    public List<ChildTableInfo> children;

    /**
     * children starts as an empty list; relateColumns and childTables start as null.
     */
    TableInfo(SynchroManager mgr) {
        owner = mgr;
        children = new ArrayList<>();
    }
};
