package cn.fensadex.common;

/**
 * One image to synchronize: its path, whether it is an upload, and when it was last tried.
 */
class ImageTask {
    final SynchroManager owner;
    public String path;
    public boolean upload;
    public int lastTime;

    public ImageTask(SynchroManager mgr, String v, boolean f) {
        owner = mgr;
        path = v;
        upload = f;
    }
}
