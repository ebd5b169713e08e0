/*
 * Click handler that points the download activity's browser view at its config, then closes the
 * activity 300 ms later through FinishRunnable.
 */
package cn.fensadex.common;

import android.view.View;

class DelayedFinishClickListener implements View.OnClickListener {

	final DownloadManager.DownloadActivity activity;


	DelayedFinishClickListener(DownloadManager.DownloadActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onClick(View v) {
		this.activity.browserView.navigate(this.activity.config, true);
		this.activity.handler.postDelayed(new FinishRunnable(this), 300);
	}


}
