/*
 * Drives the app's download queue through the bridge and the DownloadActivity screen. It covers
 * named update packages, plain URLs, the 304 path tied to the saved lastime, removal, failure and
 * retry, and pause and resume against a socket server the test owns. It also covers reading the
 * queue back from the "downloads" preference when the Application's onCreate runs again. Every
 * opened screen is kept in screens so closeScreens can destroy it. Helpers read views by position:
 * in a row, child 0 is the icon, 1 the title and 2 the status; in the layout, child 1 is the list
 * and 2 the empty hint.
 */
package cn.fensadex.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fensadex.common.AppConfig;
import cn.fensadex.common.DownloadManager.DownloadActivity;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DownloadsTest extends AppTestBase {
	final List<ActivityController<?>> screens = new ArrayList<>();

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "utf-8");
	}

	/** Runs the main looper's due and delayed work (row refreshes come 100 ms late). */
	void settle() {
		// A plain idle() runs only work that is already due, so the late refreshes would be
		// missed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The page's result; the task leaves the list just after it reports. */
	String finished(int code) throws Exception {
		String result = awaitResult(code);
		// Without the pause, a following isDownloading or removeDownload could still find the
		// task.
		Thread.sleep(100);
		return result;
	}

	Activity screen(String... command) throws Exception {
		assertEquals("void", bridge(command));
		// The bridge call only asks for the screen; Robolectric does not launch it, so the test
		// builds DownloadActivity from the next started intent itself.
		screens.add(Robolectric.buildActivity(DownloadActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup());
		settle();
		return screens.get(screens.size() - 1).get();
	}

	/** A screen left open would stay DownloadManager's listener in the next test. */
	@After
	public void closeScreens() {
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
	}

	static View layout(Activity screen, int child) {
		// In the screen's root, child 0 is the title bar, whose child 0 finishes the screen and
		// whose child 1 goes to the config address; child 1 is the ListView and child 2 the hint.
		return ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(child);
	}

	/** The row (icon, title, status, progress bar) whose title is given, or null. */
	static ViewGroup row(Activity screen, String title) {
		ListView list = (ListView) layout(screen, 1);
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			// A ListView only has children for the rows it has laid out, so a row off screen also
			// gives null.
			if (((TextView) row.getChildAt(1)).getText().toString().equals(title)) return row;
		}
		return null;
	}

	static String status(ViewGroup row) {
		return ((TextView) row.getChildAt(2)).getText().toString();
	}

	static int icon(ViewGroup row) {
		// getCreatedFromResId gives the drawable resource the icon was set from, which the tests
		// compare with R.drawable ids.
		return shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	static void tap(Activity screen, ViewGroup row) {
		ListView list = (ListView) layout(screen, 1);
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	@Test
	public void twoUpdatePackagesAreSavedUnderFarmDir() throws Exception {
		for (int code = 0; code < 2; code++) {
			String name = "pkg" + code;
			write(new File(WWW, name + ".zip"), "package " + name);
			// Each pass serves pkgN.zip and expects it under AppConfig.farmDir with the served
			// body; the path comes back as the result for code N. The last argument 0 makes the
			// task start at once.
			assertEquals("true", bridge("app", "download", "" + code, name, "", "0"));
			File file = new File(AppConfig.farmDir, name + ".zip");
			assertEquals(file.getPath(), finished(code));
			assertEquals("package " + name, read(file));
		}
	}

	@Test
	public void aPackageQueuedAgainWithItsLastimeGets304() throws Exception {
		File served = write(new File(WWW, "same.zip"), "v1");
		File file = new File(AppConfig.farmDir, "same.zip");
		bridge("app", "download", "2", "same", "", "0");
		assertEquals(file.getPath(), finished(2));
		// lastime_<name> holds the end of the download in seconds, checked here to be within 5 s
		// of now.
		long lastime = activity.getSharedPreferences(activity.getPackageName(), 0).getInt("lastime_same", 0);
		assertEquals(System.currentTimeMillis() / 1000, lastime, 5);
		// 304: the given task deletes the local copy and tells the page nothing
		assertEquals("true", bridge("app", "download", "3", "same", "", "0"));
		// The delete happens off the test thread, so the test polls for up to about 5 s.
		for (int i = 0; i < 100 && file.exists(); i++) Thread.sleep(50);
		assertFalse(file.exists());
		Thread.sleep(100);
		idle();
		// The last script is still code 2's result, which shows that code 3 never reached the
		// page.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:app.onresult(2,"));
		// a package newer than lastime comes again
		write(served, "v2").setLastModified(lastime * 1000 + 60000);
		assertEquals("true", bridge("app", "download", "4", "same", "", "0"));
		assertEquals(file.getPath(), finished(4));
		assertEquals("v2", read(file));
	}

	@Test
	public void aPlainUrlLandsInTheNamedFile() throws Exception {
		write(new File(WWW, "files/plain.txt"), "plain body");
		File file = new File(AppConfig.farmDir, "got/plain.txt");
		// For downloadUrl the third argument names the item for removeDownload, isDownloading and
		// the row title, and the fourth is a file path under AppConfig.farmDir.
		assertEquals("true", bridge("app", "downloadUrl", "4", SERVER + "files/plain.txt", "Plain", "got/plain.txt", ""));
		assertEquals(file.getPath(), finished(4));
		assertEquals("plain body", read(file));
		// a failed plain download answers false and leaves the list
		bridge("app", "downloadUrl", "5", SERVER + "files/none.txt", "Plain", "got/none.txt", "");
		assertEquals("false", finished(5));
		assertEquals("false", bridge("app", "removeDownload", "Plain"));
	}

	@Test
	public void removeAndIsDownloadingAnswerTrueOrFalse() throws Exception {
		// With a last argument of 1 the item only waits; queuing the same name again answers
		// false, and a waiting item does not count as downloading.
		assertEquals("true", bridge("app", "download", "5", "waits", "", "1"));
		assertEquals("false", bridge("app", "download", "5", "waits", "", "1"));
		assertEquals("false", bridge("app", "isDownloading", "waits"));
		assertEquals("true", bridge("app", "removeDownload", "waits"));
		assertEquals("false", bridge("app", "removeDownload", "waits"));
		assertEquals("false", bridge("app", "isDownloading", ""));
	}

	@Test
	public void aFailedRepeatingItemKeepsItsRowAndALongPressFetchesItAgain() throws Exception {
		new File(WWW, "later.zip").delete();
		assertEquals("true", bridge("app", "download", "6", "later", "Later", "1"));
		Activity screen = screen("app", "openDownloads");
		ViewGroup row = row(screen, "Later");
		assertEquals("Waiting", status(row));
		ListView list = (ListView) layout(screen, 1);
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog()); // only a finished or failed one
		tap(screen, row); // starts it: the server has no later.zip yet
		assertEquals("false", finished(6));
		settle();
		assertEquals("Failed", status(row));
		assertEquals(R.drawable.error, icon(row));
		write(new File(WWW, "later.zip"), "later");
		// Once the item has failed, a long press asks to download it again; the positive button
		// fetches it from the server, which now has later.zip.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download it again?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The path is taken as the text between the first pair of quotes in the result script.
		assertEquals(new File(AppConfig.farmDir, "later.zip").getPath(), awaitScript("app.onresult(6, \"/").split("\"")[1]);
		Thread.sleep(100);
		settle();
		// A finished row shows the size, the 5 bytes of "later", and the finish icon.
		assertEquals("5B", status(row));
		assertEquals(R.drawable.finish, icon(row));
		assertEquals("true", bridge("app", "removeDownload", "later"));
	}

	@Test
	public void theSavedQueueIsReadBackAtTheNextStartAndFetchedAgainAfterTwoHours() throws Exception {
		File file = new File(AppConfig.farmDir, "kept.zip");
		write(new File(WWW, "kept.zip"), "old");
		bridge("app", "download", "7", "kept", "Kept", "1");
		Activity screen = screen("app", "openDownloads");
		tap(screen, row(screen, "Kept"));
		assertEquals(file.getPath(), finished(7));
		assertEquals("true", bridge("app", "removeDownload", "kept")); // from memory, not from the preferences
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
		String saved = prefs.getString("downloads", "");
		// The regex pulls the number after "downtime": out of the saved JSON text, so it relies on
		// the exact spacing the app writes.
		long ended = Long.parseLong(saved.replaceAll(".*\"downtime\": (\\d+).*", "$1"));
		saved = saved.replace("\"downtime\": " + ended, "\"downtime\": " + (ended - 7200));
		prefs.edit().putString("downloads", saved).commit(); // it ended two hours ago
		write(new File(WWW, "kept.zip"), "new");
		activity.getApplication().onCreate(); // the next start
		screen = screen("app", "openDownloads");
		assertTrue(row(screen, "Kept") != null);
		// No bridge call starts this fetch: the read-back item that ended over two hours ago is
		// fetched again on its own, polled for up to about 5 s.
		for (int i = 0; i < 100 && !read(file).equals("new"); i++) Thread.sleep(50);
		assertEquals("new", read(file));
		assertEquals("true", bridge("app", "removeDownload", "kept"));
	}

	@Test
	public void aQuotedLabelIsReadBackAtTheNextStart() throws Exception {
		// The label holds quotes and a backslash, which must survive the JSON the queue is saved
		// as.
		assertEquals("true", bridge("app", "download", "9", "quoted", "Say \"hi\" \\", "1"));
		bridge("app", "downloadUrl", "10", SERVER + "files/none9.txt", "", "none9.txt", ""); // its end saves the queue
		assertEquals("false", finished(9));
		assertEquals("true", bridge("app", "removeDownload", "quoted")); // from memory
		activity.getApplication().onCreate(); // the next start
		// This remove can answer true only because the item was read back from the saved queue.
		assertEquals("true", bridge("app", "removeDownload", "quoted"));
	}

	@Test
	public void aFinishedItemFetchedAgainStartsFromItsOwnUrl() throws Exception {
		write(new File(WWW, "files/moved.txt"), "moved");
		File file = new File(AppConfig.farmDir, "moved.txt");
		file.delete();
		// The saved entry's redirect points at a missing file and its url at the served one, so
		// the read below finds "moved" only when the retry fetches from url.
		activity.getSharedPreferences(activity.getPackageName(), 0).edit().putString("downloads", "[{\"url\": \"" + SERVER
				+ "files/moved.txt\", \"name\": \"moved\", \"filename\": \"" + file.getAbsolutePath() + "\", \"redirect\": \""
				+ SERVER + "files/gone.txt\", \"total\": 5, \"downtime\": " + System.currentTimeMillis() / 1000
				+ ", \"status\": 3, \"repeat\": 1}]").commit(); // saved after a redirect
		activity.getApplication().onCreate();
		Activity screen = screen("app", "openDownloads");
		ListView list = (ListView) layout(screen, 1);
		ViewGroup row = row(screen, "moved");
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		for (int i = 0; i < 100 && file.length() < 5; i++) Thread.sleep(50);
		assertEquals("moved", read(file));
		assertEquals("true", bridge("app", "removeDownload", "moved"));
	}

	@Test
	public void theScreenShowsRowsAndATapPausesAndResumes() throws Exception {
		bridge("app", "setPreference", "js_no_download", "Nothing yet");
		File file = new File(AppConfig.farmDir, "big.bin");
		// a server of the test's own that sends half the file and waits
		try (ServerSocket server = new ServerSocket(0)) {
			bridge("app", "downloadUrl", "8", "http://127.0.0.1:" + server.getLocalPort() + "/big", "big", "big.bin", "");
			// accept blocks until the app connects, so the bridge call above has already started
			// the transfer.
			Socket socket = server.accept();
			socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\n12345".getBytes());
			for (int i = 0; i < 100 && file.length() < 5; i++) Thread.sleep(50);
			assertEquals("true", bridge("app", "isDownloading", "big"));
			Activity screen = screen("app", "openDownloads");
			ViewGroup row = row(screen, "big");
			// 5 of 10 bytes shows as 50.0%, and a running row shows R.drawable.paused.
			assertEquals("50.0%", status(row));
			assertEquals(R.drawable.paused, icon(row));
			// Tapping a running row pauses it; closing the socket then ends the stalled read.
			tap(screen, row);
			socket.close();
			Thread.sleep(300);
			settle();
			assertEquals("false", bridge("app", "isDownloading", "big"));
			// A paused row shows R.drawable.download, and the hint stays hidden while a row
			// remains.
			assertEquals(R.drawable.download, icon(row(screen, "big")));
			TextView hint = (TextView) layout(screen, 2);
			assertEquals(View.GONE, hint.getVisibility());
			// Tapping again resumes over a new connection; this time all 10 bytes are sent, and
			// the file ends up holding the whole body.
			tap(screen, row(screen, "big"));
			socket = server.accept();
			socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\n1234567890".getBytes());
			socket.close();
			assertEquals(file.getPath(), finished(8));
			assertEquals("1234567890", read(file));
			settle();
			assertEquals(null, row(screen, "big"));
			// With the list empty, the hint shows the text stored under the js_no_download
			// preference set at the start.
			assertEquals("Nothing yet", hint.getText().toString());
			assertEquals(View.VISIBLE, hint.getVisibility());
			((ViewGroup) layout(screen, 0)).getChildAt(0).performClick();
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void withAConfigAddressTheRightButtonTakesThePageThere() throws Exception {
		// The extra openDownloads argument is the address that the title bar's second button loads
		// in the page before the screen finishes.
		Activity screen = screen("app", "openDownloads", SERVER + "config.html");
		((ViewGroup) layout(screen, 0)).getChildAt(1).performClick();
		assertEquals(SERVER + "config.html", shadowOf(page).getLastLoadedUrl());
		settle();
		assertTrue(screen.isFinishing());
	}
}
