/*
 * Base for every test here. startApp makes sure the local file server runs, builds BrowserActivity
 * through Robolectric's full setup and picks out its BrowserView. Tests drive the app through
 * bridge or send, which call the page's _jself object by reflection. They read its answers with
 * awaitScript and awaitResult, which watch the last javascript: URL the page loaded. WWW is the
 * folder the server serves, and write fills it.
 */
package cn.fensadex.farm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import cn.fensadex.common.BrowserView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would (manifest, AndroidApp, BrowserActivity) beside the replacement
 * server, and plays the page's part through the _jself bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final File WWW = new File("target/www");
	static final String SERVER = "http://127.0.0.1:8765/";
	protected ActivityController<BrowserActivity> controller;
	protected BrowserActivity activity;
	protected BrowserView page;

	@Before
	public void startApp() throws Exception {
		startServer();
		controller = Robolectric.buildActivity(BrowserActivity.class).setup();
		activity = controller.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The page is taken as the first child of the content view's first child, so a layout
		// change there breaks every test.
		page = (BrowserView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Pass 0 launches python3 stubs/server.py if the port refuses the connection; later passes
	 * only wait, up to 100 tries 100 ms apart (about 10 s), before fail. synchronized keeps
	 * concurrent callers from launching the server twice.
	 */
	static synchronized void startServer() throws Exception {
		WWW.mkdirs();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", 8765)) {
				return;
			} catch (Exception e) {
				if (i == 0) {
					Process server = new ProcessBuilder("python3", "stubs/server.py", WWW.getPath(), "8765")
							.redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
					// The hook destroys the server process when the JVM exits, so one server lasts
					// for the whole run.
					Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
				}
				Thread.sleep(100);
			}
		}
		fail("the replacement server did not start");
	}

	static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("utf-8"));
		}
		return file;
	}

	/** The page's _jself.bridge("jself://" + parts joined by '/', each encoded). */
	protected String bridge(String... parts) throws Exception {
		StringBuilder command = new StringBuilder("jself://");
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) command.append('/');
			// URLEncoder writes spaces as '+', so they become %20; a slash inside a part is
			// encoded as %2F and never splits the command.
			command.append(URLEncoder.encode(parts[i], "utf-8").replace("+", "%20"));
		}
		return send(command.toString());
	}

	protected String send(String command) throws Exception {
		Object jself = shadowOf(page).getJavascriptInterface("_jself");
		// setAccessible lets the reflective call work even when the object's runtime class is not
		// public.
		Method method = jself.getClass().getMethod("bridge", String.class);
		method.setAccessible(true);
		return (String) method.invoke(jself, command);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last script the app ran in the page, once it starts with the prefix. */
	protected String awaitScript(String prefix) throws Exception {
		// Up to 300 tries 50 ms apart (about 15 s), each first running queued main-looper work;
		// substring(11) drops "javascript:".
		for (int i = 0; i < 300; i++) {
			idle();
			String url = shadowOf(page).getLastLoadedUrl();
			if (url != null && url.startsWith("javascript:" + prefix)) {
				return url.substring(11);
			}
			Thread.sleep(50);
		}
		fail("no script " + prefix + " ran; last: " + shadowOf(page).getLastLoadedUrl());
		return null;
	}

	/** What app.onresult(code, "value") gave the page. */
	protected String awaitResult(int code) throws Exception {
		String script = awaitScript("app.onresult(" + code + ", \"");
		// For app.onresult(3, "abc") the value runs from after the first quote up to the last two
		// characters, the closing quote and paren, giving abc.
		return script.substring(script.indexOf('"') + 1, script.length() - 2);
	}
}
