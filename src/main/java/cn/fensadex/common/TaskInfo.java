package cn.fensadex.common;

/**
 * Holds a url, path and title with their owning SynchroManager.
 */
class TaskInfo {
    final SynchroManager owner;
    public String url;
    public String path;
    public String title;

    TaskInfo(SynchroManager mgr) {
        owner = mgr;
    }
};
