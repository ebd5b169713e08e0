/*
 * Redraws the download list after dropping the activity's pending handler callbacks and messages,
 * then shows the empty view only while the adapter has no items.
 */
package cn.fensadex.common;

import android.view.View;

class AdapterRefresher 
    implements Runnable { 
    final DownloadManager.DownloadActivity activity;

    AdapterRefresher(DownloadManager.DownloadActivity v) { 
            this.activity = v; 
    } 

    @Override
    public void run() { 
    	this.activity.handler.removeCallbacksAndMessages(null);
        this.activity.adapter.notifyDataSetChanged(); 
        if(null != this.activity.emptyView) {
        	int emptyVisible = this.activity.adapter.getCount() > 0 ? View.GONE : View.VISIBLE;
            this.activity.emptyView.setVisibility(emptyVisible); 
        }
    }
}
