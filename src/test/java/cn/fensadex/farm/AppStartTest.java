/*
 * Checks the app's first behaviour after start. The first load goes to the local server with a
 * Request-App header, and the bridge hides the cover once the page reports it has loaded. The back
 * key follows the page's go-back policy, confirm dialogs map their buttons onto JsResult, and a
 * download listener call saves a served file to Downloads.
 */
package cn.fensadex.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class AppStartTest extends AppTestBase {

	@Test
	public void startsOnTheServerPageWithTheAppHeaders() {
		ShadowWebView web = shadowOf(page);
		assertEquals(SERVER, web.getLastLoadedUrl());
		assertEquals("farm", web.getLastAdditionalHttpHeaders().get("Request-App"));
	}

	@Test
	public void bridgeAnswersAppLoadedAndUnknownCommands() throws Exception {
		// The cover is the page's sibling at index 1; it hides only after idle() runs the
		// main-looper work that apploaded queues.
		View cover = ((android.view.ViewGroup) page.getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, cover.getVisibility());
		assertEquals("void", bridge("apploaded"));
		idle();
		assertEquals(View.GONE, cover.getVisibility());
		assertEquals("false", bridge("nothing", "here"));
		assertEquals("false", bridge("app", "nothing"));
	}

	@Test
	public void backKeyFollowsTheGoBackPolicy() throws Exception {
		shadowOf(page).setCanGoBack(true);
		assertEquals("void", bridge("app", "setGoBack", "true"));
		// With canGoBack true and the policy on, back calls goBack once; with the policy off, the
		// same key finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		bridge("app", "setGoBack", "false");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void confirmGetsOkOrCancelFromTheDialog() {
		boolean[] answers = new boolean[2];
		for (int i = 0; i < 2; i++) {
			// Pass 0 taps the positive button and expects true, pass 1 taps the negative one and
			// expects false; the empty callback means only getResult() is read.
			JsResult result = new JsResult(r -> { });
			shadowOf(page).getWebChromeClient().onJsConfirm(page, SERVER, "Sure?", result);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
			dialog.getButton(i == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			answers[i] = result.getResult();
		}
		assertTrue(answers[0]);
		assertFalse(answers[1]);
	}

	@Test
	public void aPageDownloadLandsInDownloads() throws Exception {
		write(new File(WWW, "files/report.txt"), "report body");
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		File target = new File(downloads, "report.txt");
		// Removing a copy left by an earlier run keeps the length check to this download.
		target.delete();
		shadowOf(page).getDownloadListener().onDownloadStart(SERVER + "files/report.txt", "", "", "text/plain", 11);
		// Polls up to 100 times, 50 ms apart (about 5 s), until the 11 bytes of "report body" have
		// arrived.
		for (int i = 0; i < 100 && target.length() < 11; i++) Thread.sleep(50);
		assertEquals(11, target.length());
	}
}
