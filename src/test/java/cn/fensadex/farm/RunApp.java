package cn.fensadex.farm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: the README's way to start the app. It starts the replacement server, then (the
 * application loading lazily) launches BrowserActivity through the manifest, and plays the part of
 * a device's WebView and Android: it tells the app's clients that the page started, finished and
 * reached progress 100, starts the activities of this app that the app starts (handing the result
 * of one that finishes back), and shows the dialog that is showing. It sends the page commands
 * given in -Dbridge (split by ';', each part encoded as encodeURIComponent does), and prints what
 * each answered, what the app ran in the page, the screens and dialogs shown and the views.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RunApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		String url = shadowOf(page).getLastLoadedUrl();
		System.out.println("loaded: " + url + " " + shadowOf(page).getLastAdditionalHttpHeaders());
		shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		show();
		String commands = System.getProperty("bridge", "");
		for (String command : commands.split(";")) {
			if (command.isEmpty()) continue;
			System.out.println("jself://" + command + " -> " + send("jself://" + command));
			show();
			System.out.println("page ran: " + shadowOf(page).getLastLoadedUrl());
		}
		print(activity.getWindow().getDecorView(), "");
	}

	/** A second on: the activity that the app started, if any, and the dialog that is showing. */
	private void show() throws Exception {
		Thread.sleep(1000);
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		ComponentName name = started == null ? null : started.getComponent();
		if (name != null && name.getPackageName().equals(activity.getPackageName())) {
			System.out.println("started " + name.getClassName() + ":");
			Activity screen = Robolectric.buildActivity(Class.forName(name.getClassName()).asSubclass(Activity.class), started).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			print(screen.getWindow().getDecorView(), "  ");
			if (screen.isFinishing()) {
				shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
				idle();
			}
		} else if (started != null) {
			System.out.println("started in another app: " + started);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog shown = shadowOf(dialog);
			View view = shown.getView();
			System.out.println("dialog: " + shown.getTitle() + " | " + shown.getMessage() + " | " + (view == null ? null : view.getClass().getSimpleName()));
		}
	}

	private void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
