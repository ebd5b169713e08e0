/*
 * Builds one row of the download list and fills it from a DownloadTask. The constructor lays out
 * an icon, a title, a status text and a horizontal progress bar in a RelativeLayout. It sizes them
 * in pixels scaled by DownloadManager.density and anchors the views to each other through the ids
 * 1, 2 and 3. bind then picks the title, icon, status text and bar from the task's label, name,
 * state and byte counts. formatSize turns those byte counts into short strings.
 */
package cn.fensadex.common;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fensadex.farm.R;

import java.util.Locale;

class DownloadItemView extends RelativeLayout {
    final DownloadManager manager;

    public ImageView icon = null;
    public ProgressBar progressBar = null;
    public TextView titleView = null;
    public TextView statusView = null;

    public DownloadItemView(DownloadManager mgr, Context context) {
        super(context);
        manager = mgr;
        icon = new ImageView(context);
        // The fixed ids 1, 2 and 3 are the anchors that the later RIGHT_OF, ALIGN_BOTTOM, BELOW,
        // ALIGN_LEFT and ALIGN_RIGHT rules refer to, so they must stay distinct within this
        // layout.
        icon.setId(1);
        // 48 by 48 density units, for example 96 by 96 pixels when density is 2.
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams((int) (48.f * DownloadManager.density), (int) (48.f * DownloadManager.density));
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(icon, rlp1);
        titleView = new TextView(context);
        titleView.setId(2);
        float textSize = titleView.getTextSize();
        // Reads the default size in pixels and sets it back in pixels at 1.4 times, so no second
        // density scaling is applied.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.4f);
        titleView.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp2.addRule(RelativeLayout.RIGHT_OF, 1);
        rlp2.setMargins((int) (5.f * DownloadManager.density), (int) (2.f * DownloadManager.density), 0, 0);
        addView(titleView, rlp2);
        statusView = new TextView(context);
        rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2.addRule(RelativeLayout.ALIGN_BOTTOM, 2);
        rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp2.setMargins(0, (int) (2.f * DownloadManager.density), (int) (5.f * DownloadManager.density), 0);
        statusView.setId(3);
        statusView.setTextColor(Color.BLACK);
        addView(statusView, rlp2);
        // The horizontal style is what makes setProgress draw a filling bar rather than a spinner.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The height is 5 raw pixels, not scaled by density; the width comes from aligning the
        // left edge to the title and the right edge to the status text.
        rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 5);
        rlp2.addRule(RelativeLayout.BELOW, 2);
        rlp2.addRule(RelativeLayout.ALIGN_LEFT, 2);
        rlp2.addRule(RelativeLayout.ALIGN_RIGHT, 3);
        rlp2.setMargins(0, (int)(6.f * DownloadManager.density), 0, 0);
        addView(progressBar, rlp2);
    }

    /**
     * Uses binary units: 1536 gives "1.50K", 1048576 gives "1.00M", and anything under 1024 is the
     * plain count with "B", such as "512B"; decimal separators follow the default locale.
     */
    private String formatSize(long totalSize) {
        if (totalSize >= 1024 * 1024) {
            if (totalSize >= 1024 * 1024 * 1024) {
                return String.format(Locale.getDefault(), "%.2fG", (double)totalSize / (1024. * 1024. * 1024.));
            }
            else {
                return String.format(Locale.getDefault(), "%.2fM", (double)totalSize / (1024. * 1024.));
            }
        }
        else if (totalSize < 1024) {
            return totalSize + "B";
        }
        else {
            return String.format(Locale.getDefault(), "%.2fK", (double)totalSize / (1024.));
        }
    }

    public void bind(DownloadTask task) {
        // A null task leaves the row as it was.
        if (null != task) {
            if (null != task.label) {
                titleView.setText(task.label);
            } else {
                titleView.setText(task.name);
            }
            // States 0, -1 and 1 share the download icon, 2 gets the paused drawable, 4 the error
            // drawable, and 3 or any other value the finish drawable.
            if (task.state == 0 || task.state == -1 || task.state == 1) {
                icon.setImageResource(R.drawable.download);
            } else if (task.state == 2) {
                icon.setImageResource(R.drawable.paused);
            } else if (task.state == 4) {
                icon.setImageResource(R.drawable.error);
            } else {
                icon.setImageResource(R.drawable.finish);
            }
            // A finished task shows a full bar and its total size in place of a percentage.
            if (task.state == 3) {
                progressBar.setVisibility(VISIBLE);
                progressBar.setProgress(100);
                statusView.setText(formatSize(task.totalSize));
            } else if (task.state == 4) {
                progressBar.setVisibility(GONE);
                statusView.setText(R.string.str_failed);
            } else if (task.totalSize < 1) {
                progressBar.setVisibility(GONE);
                if (task.downloaded > 0) {
                    statusView.setText(formatSize(task.downloaded));
                } else {
                    if (task.state == 2) {
                        statusView.setText(R.string.str_connect);
                    } else {
                        statusView.setText(R.string.str_waiting);
                    }
                }
            } else {
                progressBar.setVisibility(VISIBLE);
                // Example: 512 of 2048 bytes gives 25.0, so the bar is set to 25 and the text
                // reads "25.0%".
                double value = 100. * task.downloaded / task.totalSize;
                progressBar.setProgress((int)value);
                statusView.setText(String.format("%.1f%%", value));
            }
        }
    }
};
