package cn.fensadex.farm;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Not a test: the README's way to start the app. It launches BrowserActivity through the manifest
 * beside the replacement server, sends the page commands given in -Dbridge (split by ';', each
 * part encoded as encodeURIComponent does), and
 * prints what each answered, what the app ran in the page and the views on the screen.
 */
public class RunApp extends AppTestBase {

	@Test
	public void run() throws Exception {
		System.out.println("loaded: " + shadowOf(page).getLastLoadedUrl() + " " + shadowOf(page).getLastAdditionalHttpHeaders());
		String commands = System.getProperty("bridge", "");
		for (String command : commands.split(";")) {
			if (command.isEmpty()) continue;
			System.out.println("jself://" + command + " -> " + send("jself://" + command));
			Thread.sleep(1000);
			idle();
			System.out.println("page ran: " + shadowOf(page).getLastLoadedUrl());
		}
		print(activity.getWindow().getDecorView(), "");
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
