package cn.fensadex.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DownloadRecord {
    final SynchroManager owner;
    public String name;
    public String url;
    public String path;
    public int state;

    public int type;
    public Map params;
    public List extras;
    public List items;

    /**
     * items starts as an empty list; params and extras start as null.
     */
    DownloadRecord(SynchroManager mgr) {
        owner = mgr;
        items = new ArrayList<>();
    }
};
