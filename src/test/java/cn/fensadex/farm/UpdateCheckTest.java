/*
 * Checks the app's update check at start. A rule writes the server's version/android.json before
 * each test and deletes it afterwards: it writes version 1.3, build 410, for tests whose names
 * start with "another", and version 1.2, build 405, otherwise. awaitCheck waits for the checkVer
 * preference to be set, and the test then looks for the update dialog and what its positive button
 * starts.
 */
package cn.fensadex.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/** The server's version/android.json is written before the app starts (lazily, in AppTestBase) and deleted after. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateCheckTest extends AppTestBase {
	static final File VERSION = new File(WWW, "version/android.json");
	static final String APK = SERVER + "farm-1.3.apk";

	@Rule
	public final TestRule serverVersion = (base, test) -> new Statement() {
		public void evaluate() throws Throwable {
			// The version is chosen by the test method's name, since the rule runs before the test
			// method's body.
			String version = test.getMethodName().startsWith("another") ? "{ver: 1.3, build: 410}" : "{ver: 1.2, build: 405}";
			write(VERSION, "{\"version\": \"" + version + "\", \"download\": \"" + APK + "\", \"description\": \"Faster\"}");
			try {
				base.evaluate();
			} finally {
				// The file is deleted in finally, so no other test sees a version file on the
				// server.
				VERSION.delete();
			}
		}
	};

	private void awaitCheck() throws Exception {
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
		// This polls for up to 100 × 50 ms, or 5 s, until checkVer is nonzero, then waits 300 ms
		// more and idles so that a dialog can appear.
		for (int i = 0; i < 100 && prefs.getInt("checkVer", 0) == 0; i++) Thread.sleep(50);
		Thread.sleep(300);
		idle();
	}

	@Test
	public void anotherVersionOnTheServerShowsTheUpdate() throws Exception {
		awaitCheck();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Faster", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The positive button opens the exact download link as an ACTION_VIEW intent.
		assertEquals(APK, view.getDataString());
	}

	@Test
	public void theSameVersionShowsNothing() throws Exception {
		awaitCheck();
		// For the same version, no alert dialog is created at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
