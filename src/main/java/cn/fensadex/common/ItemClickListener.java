/*
 * Click handler for list items that toggles the download task at the tapped position through the
 * shared DownloadManager instance.
 */
package cn.fensadex.common;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {

	final DownloadManager.DownloadActivity activity;


	ItemClickListener(DownloadManager.DownloadActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DownloadManager.instance.toggleItem(position);
	}


}
