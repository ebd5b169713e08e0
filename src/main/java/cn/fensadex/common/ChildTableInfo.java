package cn.fensadex.common;

/**
 * Holds a child table, its column that links to the parent row and its order, with their owning SynchroManager.
 */
class ChildTableInfo {
    final SynchroManager owner;
    public String tableName;
    public String column;
    public String orderBy;

    ChildTableInfo(SynchroManager mgr) {
        owner = mgr;
    }
};
