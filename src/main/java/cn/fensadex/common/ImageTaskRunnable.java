package cn.fensadex.common;

class ImageTaskRunnable implements Runnable {
    final SynchroManager owner;
    private ImageTask task;

    public ImageTaskRunnable(SynchroManager mgr, ImageTask v) {
        owner = mgr;
        task = v;
    }

    /**
     * With a task, it syncs that one image. With null, it runs startImages and then clears the
     * owner's imageTimer. Exceptions are printed and not rethrown.
     */
    public void run() {
        try {
            if (null != task) {
                owner.synchroImage(task);
            } else {
                owner.startImages();
                owner.imageTimer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
