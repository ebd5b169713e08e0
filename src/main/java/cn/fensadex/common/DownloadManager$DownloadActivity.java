package cn.fensadex.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fensadex.farm.AndroidApp;
import cn.fensadex.farm.R;

import java.util.Objects;

public class DownloadManager$DownloadActivity extends Activity implements TaskListener {
    ListView listView = null;
    BrowserView browserView = null;
    String config = null;
    BaseAdapter adapter = null;
    TextView emptyView = null;
    final Handler handler = new Handler();

    @Override
    public void onListChanged() {
        this.handler.post(new AdapterRefresher(this));
    }

    @Override
    public void onProgress(int n) {
        this.handler.postDelayed(new ItemViewRefresher(this, n), 100L);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle) {
        RelativeLayout.LayoutParams layoutParams;
        super.onCreate(bundle);
        try {
            this.config = this.getIntent().getStringExtra("config");
            this.browserView = DownloadManager.instance.pendingView;
        }
        catch (Exception exception) {}
        DownloadManager.instance.pendingView = null;
        DownloadManager.density = this.getResources().getDisplayMetrics().density;
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(-1);
        // title bar
        RelativeLayout titleBar = new RelativeLayout(this);
        titleBar.setBackgroundResource(R.drawable.title_bar);
        // back button
        Button button = new Button(this);
        button.setBackgroundResource(R.drawable.title_btn_back);
        button.setText(R.string.str_goback);
        button.setTextColor(-1);
        layoutParams = new RelativeLayout.LayoutParams((int)(80.0f * DownloadManager.density), -2);
        layoutParams.addRule(15);
        titleBar.addView(button, layoutParams);
        button.setOnClickListener(new FinishClickListener(this));
        if (this.browserView != null && this.config != null) {
            button = new Button(this);
            layoutParams = new RelativeLayout.LayoutParams((int)(70.0f * DownloadManager.density), -2);
            layoutParams.addRule(11);
            layoutParams.addRule(13);
            button.setText(R.string.str_setting);
            button.setTextColor(-1);
            button.setBackgroundResource(R.drawable.title_btn_right);
            button.setOnClickListener(new DelayedFinishClickListener(this));
            titleBar.addView(button, layoutParams);
        }
        titleBar.setId(1);
        TextView textView = new TextView(this);
        textView.setText(R.string.str_download);
        textView.setTextColor(-1);
        float f = textView.getTextSize();
        textView.setTextSize(0, f * 1.5f);
        layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams.addRule(13);
        titleBar.addView(textView, layoutParams);
        layoutParams = new RelativeLayout.LayoutParams(-1, (int)(45.0f * DownloadManager.density));
        layoutParams.addRule(14);
        layout.addView(titleBar, layoutParams);
        // list placed below the title bar
        layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        layoutParams.addRule(3, 1);
        this.listView = new ListView(this);
        this.listView.setCacheColorHint(-1);
        this.listView.setBackgroundColor(-1);
        this.listView.setLongClickable(true);
        this.listView.setOnItemClickListener(new ItemClickListener(this));
        this.listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        layout.addView(this.listView, layoutParams);
        // hint shown while the list is empty
        String hint = DownloadManager.instance.prefs.getString("js_no_download", "");
        if (hint.length() > 0) {
            this.emptyView = new TextView(this);
            this.emptyView.setTextColor(-16777216);
            this.emptyView.setText(hint);
            f = this.emptyView.getTextSize();
            int n = (int)(2.0f * f);
            this.emptyView.setPadding(n, n, n, n);
            this.emptyView.setLineSpacing(0.0f, 1.5f);
            this.emptyView.setTextSize(0, f * 1.5f);
            layoutParams = new RelativeLayout.LayoutParams(-2, -2);
            layoutParams.addRule(13);
            layout.addView(this.emptyView, layoutParams);
        }
        this.setContentView(layout);
        this.adapter = new DownloadAdapter(Objects.requireNonNull(DownloadManager.instance));
        this.listView.setAdapter(this.adapter);
        DownloadManager.instance.resetStaleItems(System.currentTimeMillis() / 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DownloadManager.instance.setListener((TaskListener)null);
        ((AndroidApp)this.getApplication()).onActivityPaused((Activity)this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.onListChanged();
        DownloadManager.instance.setListener((TaskListener)this);
        ((AndroidApp)this.getApplication()).onActivityResumed((Activity)this);
    }
}
