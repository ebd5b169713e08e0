/*
 * Keeps a list of timed notices, saves it as a JSON array in shared preferences, and posts each
 * notice as a system notification once its minute arrives. One shared instance is used. initialize
 * registers it for the once-a-minute time-tick broadcast, stores the context and preferences, and
 * loads saved items. schedule and cancelNotices change the list and save it, and on each tick
 * onReceive shows and removes every item due at or before the current minute.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;

import cn.fensadex.farm.BrowserActivity;
import cn.fensadex.farm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeScheduler extends BroadcastReceiver {



	private static NoticeScheduler instance = new NoticeScheduler();
	private ArrayList<NoticeItem> scheduled = new ArrayList<NoticeItem>();
	private Context context = null;
	/**
	 * Replaced in initialize by a string resource; schedule falls back to it when no title is
	 * given.
	 */
	private String defaultTitle = "Notice";
	/**
	 * Null until initialize runs, and save returns early while it is null, so items scheduled
	 * before that are kept only in memory.
	 */
	private SharedPreferences prefs = null;


	public static NoticeScheduler getInstance() {
		return instance;
	}


	private void showNotification(NoticeItem item, int id) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Intent targetIntent;
		int f = 0;
		// With a url, the browser activity opens and receives the url as an extra; otherwise an
		// intent matching the launcher's main entry is built.
		if ( item.url != null && item.url.length() > 0 ) {
			targetIntent = new Intent(this.context, BrowserActivity.class);
			f = Intent.FLAG_ACTIVITY_NEW_TASK;
			targetIntent.putExtra("name", "notice");
			targetIntent.putExtra("url", item.url);
		}
		else {
			targetIntent = new Intent(Intent.ACTION_MAIN);
			targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			targetIntent.setClass(context, BrowserActivity.class);
			f = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
		}
		targetIntent.setFlags(f);
		// The notification id doubles as the request code, and FLAG_UPDATE_CURRENT replaces the
		// extras of an existing pending intent that has the same id.
		PendingIntent contentPendingIntent = PendingIntent.getActivity(this.context, id, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher).setContentTitle(item.title).setContentText(item.text).setDefaults(7).setContentIntent(contentPendingIntent);
		Log.i("sendNotify", item.text);
		NotificationManager notifyMgr = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.notify(id, builder.build());
	}


	@SuppressLint("SimpleDateFormat")
	private int parseTime(String timeText) {
		int rs = -1;
		try {
			// A 'T' after the first character selects RFC 3339 parsing; any other text must match
			// "yyyy-MM-dd HH:mm" in the default time zone. Milliseconds are divided by 60000 and
			// truncated, so 150000 ms gives minute 2, and any parse failure leaves -1.
			if ( timeText.indexOf('T') > 0 ) {
				Time d = new Time();
				d.parse3339(timeText);
				rs = (int) (d.toMillis(true) / 60000);
			}
			else {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date date = format.parse(timeText);
				rs = (int) (date.getTime() / 60000);
			}
		}
		catch(Exception e) {}
		return rs;
	}


	private boolean isServiceRunning(Context context) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

		if ( !(serviceList.size() > 0) ) {
			return false;
		}
		for ( int i = 0; i < serviceList.size(); i++ ) {
			if ( serviceList.get(i).service.getClassName().equals("cn.fensadex.service.PushService") ) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}


	public void initialize(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		context.registerReceiver(this, filter);
		this.context = context;
		this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		this.defaultTitle = context.getResources().getText(R.string.str_crontab)+"";
		String ss = prefs.getString("timed", null);
		if ( ss != null && ss.length() >= 1 ) {
			try {
				JSONArray items = new JSONArray(ss);
				for ( int i = 0; i < items.length(); i++ ) {
					JSONObject ji = items.getJSONObject(i);
					NoticeItem item = new NoticeItem(this);
					item.time = ji.getInt("time");
					item.text = ji.optString("text", null);
					// The title is required: if it is missing, getString throws and the catch
					// stops loading the remaining entries, while keeping those already added.
					item.title = ji.getString("title");
					item.url = ji.optString("url", null);
					this.scheduled.add(item);
				}
			}
			catch(Exception ex) {}
		}
	}


	/**
	 * Returns false when nothing is scheduled or the time cannot be parsed, and null or empty text
	 * clears every notice. Otherwise it removes notices whose minute matches and returns true even
	 * if none matched; storage is rewritten only when something changed.
	 */
	public boolean cancelNotices(String timeText) {
		boolean rs = false;
		try {
			if ( scheduled.size() < 1 ) {
				rs = false;
			}
			else {
				boolean changed = false;
				if ( timeText == null || timeText.equals("") ) {
					scheduled = new ArrayList<NoticeItem>();
					changed = true;
				}
				else {
					int minutes = this.parseTime(timeText);
					if ( minutes < 0 ) {
						return false;
					}
					for ( int i = scheduled.size() - 1; i >= 0; i-- ) {
						NoticeItem item = scheduled.get(i);
						if ( item.time != minutes ) continue;
						scheduled.remove(i);
						changed = true;
					}
				}
				if ( changed ) {
					this.save();
				}
				rs = true;
			}

		}
		catch(Exception ex) {}
		return rs;
	}


	/**
	 * Returns false and stores nothing if the time cannot be parsed; a second notice for an
	 * already used minute is simply added.
	 */
	public boolean schedule(String timeText, String text, String title, String url) {
		boolean rs = true;
		int minutes = this.parseTime(timeText);
		if ( minutes < 0 ) {
			rs = false;
		}
		else {
			NoticeItem item = new NoticeItem(this);
			item.time = minutes;
			item.text = text;
			if ( title != null && title.length() >= 1 ) {
				item.title = title;
			}
			else {
				item.title = this.defaultTitle;
			}
			item.url = url;
			this.scheduled.add(item);
			this.save();
		}
		return rs;
	}


	public void save() {
		if ( this.prefs == null ) {
			return;
		}
		if ( scheduled.size() < 1 ) {
			prefs.edit().remove("timed").commit();
		}
		else {
			JSONArray items = new JSONArray();
			for ( NoticeItem item : scheduled ) {
				JSONObject ji = new JSONObject();
				try {
					ji.put("time", item.time);
					// org.json drops a key whose value is null, so a missing text or url is read
					// back as null through optString on load.
					ji.put("text", item.text);
					ji.put("title", item.title);
					ji.put("url", item.url);
					items.put(ji);
				}
				catch(Exception ex) {}
			}
			prefs.edit().putString("timed", items.toString()).commit();
		}
	}


	public void onReceive(Context context, Intent paramIntent) {
		if ( paramIntent.getAction().equals(Intent.ACTION_TIME_TICK) ) {
			int now = (int) (System.currentTimeMillis() / 60000);
			boolean changed = false;
			// Going backwards keeps the indexes valid during removal. Each due notice's current
			// index becomes its notification id, so due items at positions 0 and 2 of three are
			// shown with ids 2 and then 0.
			for ( int i = scheduled.size() - 1; i >= 0; i-- ) {
				NoticeItem item = scheduled.get(i);
				if ( item.time > now ) continue;
				scheduled.remove(i);
				changed = true;
				this.showNotification(item, i);
			}
			if ( changed ) {
				this.save();
			}
			if ( this.isServiceRunning(context) == false ) {
				// the result of the check is not acted upon
			}
		}
	}


}
