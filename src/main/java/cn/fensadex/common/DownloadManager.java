/*
 * Keeps one shared queue of DownloadTask objects, saves it as a hand-built JSON array under the
 * preference key "downloads" and restores it in load(). load() has to run first, because it sets
 * prefs, the upgrade URL and the base POST parameters that addItem and save use. Tasks report back
 * through notifyItemStarted, notifyItemStopped and onItemFinished, which keep activeCount up to
 * date; starts are gated on activeCount staying below maxConcurrent. Changes go to a single
 * TaskListener, which is the nested DownloadActivity while it is in the foreground and shows the
 * list.
 */
package cn.fensadex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fensadex.farm.AndroidApp;
import cn.fensadex.farm.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManager {
	/**
	 * Created eagerly, and the private constructor makes it the only instance; DownloadActivity
	 * and DownloadAdapter read it directly.
	 */
	static DownloadManager instance = new DownloadManager();

    /**
     * Set by openFromView and cleared by openDownloadPage. DownloadActivity.onCreate reads it once
     * and clears it again.
     */
    BrowserView	pendingView = null;

	SharedPreferences prefs = null;
    ArrayList<DownloadTask> downloads = new ArrayList<DownloadTask>();
    private URL upgradeUrl = null;
	private String baseParams = null;
	/**
	 * Raised by notifyItemStarted and lowered by notifyItemStopped and onItemFinished. Start calls
	 * are skipped once it has reached maxConcurrent.
	 */
	private int activeCount = 0;
    private int maxConcurrent = 3;
	private TaskListener listener;
	
	/**
	 * Display density written by DownloadActivity.onCreate and used there to turn dp sizes into
	 * pixels.
	 */
	static float density = 1;

	ExecutorService executor = Executors.newFixedThreadPool(2);

    private DownloadManager() {}
    
    public static DownloadManager getInstance() {
        return instance;
    }

    public int count() {
        return downloads.size();
    }

    public void notifyItemStarted(DownloadTask task) {
		++activeCount;
		notifyItemChanged(task);
    } 

    public boolean isDownloading(String title) {
        DownloadTask task = findItem(title);
        // States 1 and 2 both count as in progress; an unknown name gives false.
        return null != task && (task.state == 2 || task.state == 1);
    }

    /**
     * Calls start(false) on each task in list order. The loop can only stop early if those calls
     * raise activeCount to the limit.
     */
    public void startQueued() {
        if(activeCount < maxConcurrent) {
            for(DownloadTask task : downloads) {
                task.start(false);
                if(activeCount == maxConcurrent) {
                    break;
                }
            }
        }
    } 

    public void notifyItemStopped(DownloadTask task) {
		--activeCount;
		notifyItemChanged(task);
    } 

    public void notifyItemChanged(DownloadTask task) {
        int pos = downloads.indexOf(task);
        if(pos >= 0) {
        	if(null != listener) {
        		listener.onProgress(pos);
        	}
        }
    } 
   
	/**
	 * Lowers activeCount, then either keeps a repeating task in the list with lastUpdate stamped
	 * in seconds or removes a one-off task. After that, only the first task in state 0 or 1 is
	 * started, and the list is committed to preferences.
	 */
	public void onItemFinished(DownloadTask task, String error) {
	    --activeCount;
		Log.i("download", "didFinished: " + (null == error ? "succ" : error));
		if(task.repeat) {
			task.lastUpdate = System.currentTimeMillis() / 1000;
			int pos = downloads.indexOf(task);
			if(pos >= 0 && null != listener) {
        		listener.onProgress(pos);
        	}
		}
		else {
			downloads.remove(task);
	        if(null != listener) {
	        	listener.onListChanged();
	        }
		}
		for(DownloadTask nextTask : downloads) {
			if(nextTask.state < 2) {
	            nextTask.start(false);
	            break;
			}
		}
		save(true);
	}

    public void openDownloadPage(Activity activity) {
        pendingView = null;
        activity.startActivity(new Intent(activity, DownloadActivity.class));
    } 

    /**
     * The target's context must be an Activity. The view is handed over through pendingView, and
     * the config string travels as an Intent extra.
     */
    public void openFromView(String config, BrowserView target) {
        Activity activity = (Activity)target.getContext();
        Intent intent = new Intent(activity, DownloadActivity.class);
        intent.putExtra("config", config);
        pendingView = target;
        activity.startActivity(intent);
    }

    public void load(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String url = context.getResources().getString(R.string.app_url);
        // Any exception from here on ends loading quietly, and tasks added before it stay in the
        // list.
        try {
        	if(url.indexOf('/', 8) < 0) {
        		upgradeUrl = new URL(url + "/upgrade.php");
        	}
        	else {
        		upgradeUrl = new URL(url + "upgrade.php");
        	}
        	
            // Cuts from index 6 up to the next comma, so param becomes 1.2.
            String param = "{ver: 1.2, build: 405}";
            int ver_start = 6;
            int ver_end = param.indexOf(',', ver_start);
            param = param.substring(ver_start, ver_end);
            
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            baseParams = "device=Android&project=farm&version=" + param ;
            baseParams += ("&width=" + metrics.widthPixels + "&height=" + metrics.heightPixels);
        	// Without a stored deviceId this adds an empty userid value.
        	baseParams += ("&userid=" + prefs.getString("deviceId", ""));
        	String sz = prefs.getString("js_update_post", "");
        	if(sz.length() > 0) {
        		baseParams += ("&" + sz);
        	}

        	sz = prefs.getString("downloads", null);
        	// With no saved list the method stops here, after prefs, upgradeUrl and baseParams are
        	// already set.
        	if(null == sz || sz.length() < 1) return;
        	
        	JSONArray array = new JSONArray(sz);
        	for(int i = 0; i < array.length(); ++i) {
        		JSONObject obj = array.getJSONObject(i);
        		url = obj.getString("url");
        		sz = obj.getString("name");
        		DownloadTask task = new DownloadTask(this, new URL(url), sz);
        		task.state = obj.getInt("status");
        		task.repeat = 0 != obj.getInt("repeat");
        		// A task saved in state 2 comes back in state 1. It still counts for isDownloading
        		// and can be picked up by the restart loop in onItemFinished.
        		if(task.state == 2) task.state = 1;
        		if(obj.has("title")) task.label = obj.getString("title");
        		if(obj.has("redirect")) task.redirectUrl = new URL(obj.getString("redirect"));
        		// Reverses save(), which stores each double quote as '$', so a saved $abc$ becomes
        		// "abc" with quotes.
        		if(obj.has("etag")) task.etag = obj.getString("etag").replace('$', '"');
        		if(obj.has("post")) task.postBody = obj.getString("post");
        		task.totalSize = obj.getLong("total");
        		task.lastUpdate = obj.getInt("downtime");
        		task.file = new File(obj.getString("filename"));
        		// When a total size is known and the file exists, the byte count resumes from the
        		// file's current length.
        		if(task.totalSize > 0L && task.file.isFile()) {
        			task.downloaded = task.file.length(); 
        		}
        		downloads.add(task);
        	}
        }
        catch(Exception e) {
        };
    }
	
    /**
     * Only repeating tasks in a state above 2 whose lastUpdate is at least 7200 seconds before
     * current_time go back to state 0; for example, lastUpdate 1000 with current_time 8200
     * qualifies. startQueued runs only if something changed.
     */
    public void resetStaleItems(long current_time) {
    	boolean changed = false;
    	for(DownloadTask task : downloads) {
    		if(task.repeat && task.state > 2 && task.lastUpdate + 3600 * 2 <= current_time) {
    			task.state = 0;
    			changed = true;
    		}
    	}
    	if(changed) {
    		startQueued();
    	}
    }

    /**
     * A task in state 3 loses its etag, redirect and sizes so it restarts from zero, while other
     * states keep them. It is started only while below maxConcurrent; otherwise it waits in state
     * 0.
     */
    public void restartItem(DownloadTask task) {
        if(task.state == 3) {
            task.etag = null;
            task.redirectUrl = null;
            task.totalSize = 0;
            task.downloaded = 0;
        }
        task.state = 0;
        if(activeCount < maxConcurrent) {
            task.start(true);
        }
    }
    
    public void setListener(TaskListener v) {
    	listener = v;
    }

    /**
     * Repeating tasks are always written, others only outside states 3 and 4, so a non-empty list
     * can still store []. Changes reach storage only when now is true; with false this editor is
     * not committed.
     */
    public void save(boolean now) {
        SharedPreferences.Editor editor = prefs.edit();
    	if(downloads.size() > 0) {
    		StringBuilder builder = new StringBuilder();
    		builder.append("[");
    		boolean bFirst = true;
    		for(DownloadTask task : downloads) {
    			if(task.repeat || (task.state != 3 && task.state != 4)) {
    				if(bFirst) {
    					bFirst = false;
    				}
    				else {
    					builder.append(", ");
    				}
    				// JSONObject.quote escapes each string so load() can parse the array back.
    				builder.append("{\"url\": ").append(JSONObject.quote(task.url.toString()));
    				builder.append(", \"name\": ").append(JSONObject.quote(task.name));
    				if(null != task.label) {
        				builder.append(", \"title\": ").append(JSONObject.quote(task.label));
    				}
    				if(null != task.file) {
        				builder.append(", \"filename\": ").append(JSONObject.quote(task.file.getAbsolutePath()));
    				}
    				if(null != task.redirectUrl) {
        				builder.append(", \"redirect\": ").append(JSONObject.quote(task.redirectUrl.toString()));
    				}
    				if(null != task.postBody) {
        				builder.append(", \"post\": ").append(JSONObject.quote(task.postBody));
    				}
    				if(null != task.etag) {
        				builder.append(", \"etag\": ").append(JSONObject.quote(task.etag.replace('"', '$')));
    				}
    				builder.append(", \"total\": " + task.totalSize + ", \"downtime\": " + task.lastUpdate);
    				builder.append(", \"status\": ").append(task.state);
    				builder.append(", \"repeat\": ").append(task.repeat ? 1: 0);
    				builder.append("}");
    			}
    		}
    		builder.append("]");
    		editor.putString("downloads", builder.toString());
    	}
    	else {
    		editor.remove("downloads");
    	}
    	if(now) editor.commit();
    }
    
	/**
	 * Exact match on name, and the first hit wins; null or empty names give null.
	 */
	private DownloadTask findItem(String title) {
		if (title == null || title.length() == 0) {
			return null;
		}
		for (DownloadTask task : downloads) {
			if (task.name.equals(title)) {
				return task;
			}
		}
		return null;
	}
	
    /**
     * Position must be non-negative. A task in state 2 is stopped, one in state 0 or 1 is started
     * if below the limit, and higher states are left alone.
     */
    public void toggleItem(int position) {
		if(position < downloads.size()) {
			DownloadTask task = downloads.get(position); 
			if(task.state <= 2) {
				if(task.state == 2) {
					task.stop(true);
				}
				else if(activeCount < maxConcurrent) {
					task.start(true);
				}
			}
		}
    }

    /**
     * Stops the task before dropping it; the stored list is not rewritten here.
     */
    public boolean removeItem(String title) {
		DownloadTask task = findItem(title);
		if (null == task) {
			return false;
		}
    	task.stop(true);
    	downloads.remove(task);
        if(null != listener) {
        	listener.onListChanged();
        }
        return true;
    }

	/**
	 * Builds a POST to the upgrade URL from baseParams, the stored lastime_<title> value and the
	 * title. For title maps with nothing stored, the body ends &lastime=0&update=maps and the file
	 * is maps.zip under AppConfig.farmDir. A repeating item is only queued here, and duplicate or
	 * null titles are refused.
	 */
	public boolean addItem(String title, String label, boolean repeat,
			DownloadCallback dcb) {
		if (title == null || findItem(title) != null) {
			return false;
		}
		DownloadTask task = new DownloadTask(this, upgradeUrl, title);
		StringBuilder builder = new StringBuilder(64);
		builder.append(baseParams).append("&lastime=");
		builder.append(prefs.getInt("lastime_" + title, 0)).append("&update=" + title);
		task.postBody = builder.toString();
		if (null != label && label.length() > 0) {
			task.label = label;
		}
		task.repeat = repeat;
		task.file = new File(AppConfig.farmDir, title + ".zip");
		task.callback = dcb;
		downloads.add(task);

		if (null != listener) {
			listener.onListChanged();
		}
		if (!repeat && activeCount < maxConcurrent) {
			task.start(false);
		}
		return true;
	}

	/**
	 * An empty title falls back to the file's name, so a null title with no file is refused. The
	 * task starts at once if below the limit.
	 */
	public boolean addItem(URL url, String title, File file, String postBody,
			DownloadCallback dcb) {
		if ((null == title || title.length() < 1) && null != file) {
			title = file.getName();
		}
		if (title == null || findItem(title) != null) {
			return false;
		}
		DownloadTask task = new DownloadTask(this, url, title);
		task.postBody = postBody;
		task.file = file;
		task.callback = dcb;
		downloads.add(task);

		if (null != listener) {
			listener.onListChanged();
		}
		if (activeCount < maxConcurrent) {
			task.start(false);
		}
		return true;
	}

    /**
     * Registers itself as the manager's listener only between onResume and onPause. Its callbacks
     * post to a Handler created with the activity, so list refreshes run on that thread's looper.
     */
    public static class DownloadActivity extends Activity implements TaskListener {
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
            // Each progress report schedules a refresh of that row 100 ms later.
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
                // Reading and then clearing pendingView hands the opening BrowserView to this
                // activity once.
                this.browserView = DownloadManager.instance.pendingView;
            }
            catch (Exception exception) {}
            DownloadManager.instance.pendingView = null;
            DownloadManager.density = this.getResources().getDisplayMetrics().density;
            RelativeLayout layout = new RelativeLayout(this);
            layout.setBackgroundColor(Color.WHITE);
            // title bar
            RelativeLayout titleBar = new RelativeLayout(this);
            titleBar.setBackgroundResource(R.drawable.title_bar);
            // back button
            Button button = new Button(this);
            button.setBackgroundResource(R.drawable.title_btn_back);
            button.setText(R.string.str_goback);
            button.setTextColor(Color.WHITE);
            // Sizes are in dp scaled by density, so 80 dp is 160 px at density 2.
            layoutParams = new RelativeLayout.LayoutParams((int)(80.0f * DownloadManager.density), RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            titleBar.addView(button, layoutParams);
            button.setOnClickListener(new FinishClickListener(this));
            // The second title button appears only when the page was opened from a view with a
            // config string.
            if (this.browserView != null && this.config != null) {
                button = new Button(this);
                layoutParams = new RelativeLayout.LayoutParams((int)(70.0f * DownloadManager.density), RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                button.setText(R.string.str_setting);
                button.setTextColor(Color.WHITE);
                button.setBackgroundResource(R.drawable.title_btn_right);
                button.setOnClickListener(new DelayedFinishClickListener(this));
                titleBar.addView(button, layoutParams);
            }
            // The id 1 is what the list's BELOW rule refers to.
            titleBar.setId(1);
            TextView textView = new TextView(this);
            textView.setText(R.string.str_download);
            textView.setTextColor(Color.WHITE);
            float f = textView.getTextSize();
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, f * 1.5f);
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleBar.addView(textView, layoutParams);
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(45.0f * DownloadManager.density));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.addView(titleBar, layoutParams);
            // list placed below the title bar
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, 1);
            this.listView = new ListView(this);
            this.listView.setCacheColorHint(Color.WHITE);
            this.listView.setBackgroundColor(Color.WHITE);
            this.listView.setLongClickable(true);
            this.listView.setOnItemClickListener(new ItemClickListener(this));
            this.listView.setOnItemLongClickListener(new ItemLongClickListener(this));
            layout.addView(this.listView, layoutParams);
            // hint shown while the list is empty
            String hint = DownloadManager.instance.prefs.getString("js_no_download", "");
            // The empty hint comes from the js_no_download preference and is added, centred over
            // the list, only when that value is non-empty.
            if (hint.length() > 0) {
                this.emptyView = new TextView(this);
                this.emptyView.setTextColor(Color.BLACK);
                this.emptyView.setText(hint);
                f = this.emptyView.getTextSize();
                // Padding is twice the original text size, taken before the text is enlarged by
                // half.
                int n = (int)(2.0f * f);
                this.emptyView.setPadding(n, n, n, n);
                this.emptyView.setLineSpacing(0.0f, 1.5f);
                this.emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, f * 1.5f);
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.addView(this.emptyView, layoutParams);
            }
            this.setContentView(layout);
            this.adapter = new DownloadAdapter(DownloadManager.instance);
            this.listView.setAdapter(this.adapter);
            // Each creation puts stale repeating tasks back in the queue, using the current time
            // in seconds.
            DownloadManager.instance.resetStaleItems(System.currentTimeMillis() / 1000);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
        }

        @Override
        protected void onPause() {
            super.onPause();
            DownloadManager.instance.setListener(null);
            ((AndroidApp)this.getApplication()).onActivityPaused(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Refreshing before re-registering shows changes made while the activity was paused.
            this.onListChanged();
            DownloadManager.instance.setListener(this);
            ((AndroidApp)this.getApplication()).onActivityResumed(this);
        }
    }
}
