/*
 * Click handler that immediately finishes the download activity it was created with.
 */
package cn.fensadex.common;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

	final DownloadManager.DownloadActivity activity;


	FinishClickListener(DownloadManager.DownloadActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onClick(View v) {
		this.activity.finish();
	}


}
