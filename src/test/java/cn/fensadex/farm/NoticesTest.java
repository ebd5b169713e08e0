/*
 * Checks scheduled notices. The page's schedule command stores a time, text, title and URL. An
 * ACTION_TIME_TICK broadcast shows the notices whose minute has come as notifications whose tap
 * intent opens BrowserActivity. now() gives the current minute in a chosen format and zone; tick()
 * sends one broadcast, runs the looper and returns the notifications the manager holds.
 */
package cn.fensadex.farm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.fensadex.common.NoticeScheduler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class NoticesTest extends AppTestBase {

	/** This minute as the page writes it, far enough from its end for a tick to come in it. */
	static String now(String format, String zone) throws Exception {
		while (System.currentTimeMillis() % 60000 > 55000) Thread.sleep(500);
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(TimeZone.getTimeZone(zone));
		return formatter.format(new Date());
	}

	List<Notification> tick() {
		activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		// The list keeps earlier notifications, so a size that stays the same after a later tick
		// shows that nothing new was posted.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void aNoticeShowsAtItsMinuteAndOpensItsUrl() throws Exception {
		String url = SERVER + "hens.html";
		assertEquals("true", bridge("app", "schedule", now("yyyy-MM-dd HH:mm", TimeZone.getDefault().getID()), "Feed the hens", "Farm", url));
		Notification notice = tick().get(0);
		assertEquals("Farm", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Feed the hens", notice.extras.getString(Notification.EXTRA_TEXT));
		Intent intent = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("url"));
		// shown once: it leaves the schedule
		assertEquals(1, tick().size());
	}

	@Test
	public void aMissedMinuteStillShowsEachNoticeWithItsOwnUrl() throws Exception {
		String now = now("yyyy-MM-dd HH:mm", TimeZone.getDefault().getID());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// One notice is set a minute before now; both show on a single tick, each with its own
		// URL, and the next tick adds none.
		bridge("app", "schedule", format.format(new Date(format.parse(now).getTime() - 60000)), "Missed", "", SERVER + "a.html");
		bridge("app", "schedule", now, "Due", "", SERVER + "b.html");
		for (Notification notice : tick())
			assertEquals(notice.extras.getString(Notification.EXTRA_TEXT).equals("Due") ? SERVER + "b.html" : SERVER + "a.html",
					shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("url"));
		assertEquals(2, tick().size());
	}

	@Test
	public void aNoticeWithoutUrlIsReadBackAtTheNextStart() throws Exception {
		NoticeScheduler.getInstance().schedule(now("yyyy-MM-dd HH:mm", TimeZone.getDefault().getID()), "Water", "Farm", null);
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
		String saved = prefs.getString("timed", null);
		// The saved "timed" JSON is read before cancelNotices and written back after, so only the
		// read-back at the next start can bring the notice back.
		bridge("app", "cancelNotices"); // gone from memory
		prefs.edit().putString("timed", saved).commit();
		activity.getApplication().onCreate(); // the next start
		assertEquals("Water", tick().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void cancelledNoticesDoNotShowAndABadTimeIsFalse() throws Exception {
		String time = now("yyyy-MM-dd HH:mm", TimeZone.getDefault().getID());
		bridge("app", "schedule", time, "Gone", "", "");
		// A time that does not parse answers false, the exact scheduled time cancels that notice,
		// and no argument cancels all of them.
		assertEquals("false", bridge("app", "cancelNotices", "at noon"));
		assertEquals("true", bridge("app", "cancelNotices", time));
		assertEquals(0, tick().size());
		bridge("app", "schedule", time, "Gone too", "", "");
		assertEquals("true", bridge("app", "cancelNotices"));
		assertEquals(0, tick().size());
		assertEquals("false", bridge("app", "schedule", "tomorrow", "Never", "", ""));
	}

	@Test
	public void anRfc3339NoticeWithoutTitleOrUrlOpensTheAppUnderTheDefaultTitle() throws Exception {
		// The RFC 3339 form in UTC, with seconds fixed at 00, is accepted. An empty title falls
		// back to "Reminder", and an empty URL gives an ACTION_MAIN intent with no url extra.
		bridge("app", "schedule", now("yyyy-MM-dd'T'HH:mm:00'Z'", "UTC"), "Water", "", "");
		Notification notice = tick().get(0);
		assertEquals("Reminder", notice.extras.getString(Notification.EXTRA_TITLE));
		Intent intent = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(null, intent.getStringExtra("url"));
	}
}
