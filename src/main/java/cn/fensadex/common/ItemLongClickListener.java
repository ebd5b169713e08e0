/*
 * Long-press handler on the download list that offers to restart a task through an OK/Cancel
 * dialog.
 */
package cn.fensadex.common;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import cn.fensadex.farm.R;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

	final DownloadManager.DownloadActivity activity;


	ItemLongClickListener(DownloadManager.DownloadActivity activity) {
		this.activity = activity;
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final DownloadTask item = (DownloadTask) parent.getItemAtPosition(position);
		// Tasks with state 2 or lower get no dialog, but returning true still consumes the long
		// press, so no ordinary click follows it.
		if (item == null || item.state <= 2) return true;
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		// OK passes the item to RestartItemListener, and Cancel goes to CancelListener.
		builder.setMessage(R.string.str_redown).setCancelable(true).setTitle(this.activity.getResources().getString(R.string.app_name))
				.setPositiveButton(android.R.string.ok, new RestartItemListener(this, item))
				.setNegativeButton(android.R.string.cancel, new CancelListener(this));
		builder.create().show();
		return true;
	}


}
