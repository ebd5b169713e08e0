package cn.fensadex.common;

/**
 * Names one key to synchronize; force and code travel with it.
 */
class Request {
    final SynchroManager owner;
    public String key;
    public boolean force;
    public int code;

    public Request(SynchroManager mgr, String v, boolean f) {
        owner = mgr;
        key = v;
        force = f;
    }
}
