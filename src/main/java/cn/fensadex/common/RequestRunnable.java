package cn.fensadex.common;

class RequestRunnable implements Runnable {
    final SynchroManager owner;
    private Request request;

    public RequestRunnable(SynchroManager mgr, Request v) {
        owner = mgr;
        request = v;
    }

    /**
     * With a request, it syncs that one image. With null, it runs startImages and then clears the
     * owner's imageTimer. Exceptions are printed and not rethrown.
     */
    public void run() {
        try {
            if (null != request) {
                owner.synchroImage(request);
            } else {
                owner.startImages();
                owner.imageTimer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
