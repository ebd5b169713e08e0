/*
 * Starts the app's native services once and turns each bridge command from a page into a call that
 * answers with a string. processCommand splits and decodes the command and hands it on: "app" goes
 * to invokeApp, "viewN" goes to the matching view on the UI thread, and other names go to a
 * registered share or payment plugin. Calls that finish later answer "void" and report through
 * sendResult, which runs object.onresult in the page.
 */
package cn.fensadex.farm;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import cn.fensadex.common.AppConfig;
import cn.fensadex.common.DownloadManager;
import cn.fensadex.common.NoticeScheduler;
import cn.fensadex.common.SynchroManager;
import cn.fensadex.plugins.PaymentHandler;
import cn.fensadex.plugins.PluginManager;
import cn.fensadex.plugins.ShareHandler;
import cn.fensadex.plugins.SmsShareHandler;
import cn.fensadex.plugins.UnionPayHandler;
import cn.fensadex.ui.BrowserPage;
import cn.fensadex.ui.RuntimeState;
import cn.fensadex.ui.ScriptableView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * The application: starts the native parts and carries out the commands that pages send through
 * the bridge ("object/method/arg1/arg2...", each part encoded as encodeURIComponent does).
 */
public class AndroidApp extends Application {

	/**
	 * Static so that getBaseUrl needs no instance; onCreate appends a slash when the configured
	 * address lacks one.
	 */
	private static String baseUrl = null;
	private final Map<String, String> headers = new HashMap<String, String>();
	/**
	 * The resumed activity, or null after it pauses; RuntimeState.showUpdate polls it.
	 */
	private Activity currentActivity = null;
	private RuntimeState runtime = null;
	private FileTemplateEngine templates = null;
	/**
	 * Set by the synchro command, so switchMember, synchroTables and uploadImage need that command
	 * first.
	 */
	private SynchroManager synchro = null;

	@Override
	public void onCreate() {
		super.onCreate();
		String url = getString(R.string.app_url);
		baseUrl = url.endsWith("/") ? url : url + "/";
		headers.put("Request-App", "farm");
		AppConfig.farmDir.mkdirs();
		new File(AppConfig.farmDir, "Caches").mkdirs();
		new File(AppConfig.farmDir, "Pictures").mkdirs();
		DownloadManager.getInstance().load(this);
		NoticeScheduler.getInstance().initialize(this);
		// The preferences reach PluginManager before the handlers register; setPreference writes
		// to this same named file.
		PluginManager.getInstance().setPreferences(getSharedPreferences(getPackageName(), MODE_PRIVATE));
		SmsShareHandler.register();
		UnionPayHandler.register();
		templates = new FileTemplateEngine();
		runtime = new RuntimeState(this);
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	public void onActivityPaused(Activity activity) {
		// Clears only if the paused activity is still current, so a newer one that resumed first
		// stays recorded.
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	/**
	 * Decodes only after all bytes are read, so a character split across two 8 KB reads stays
	 * whole; the caller closes the stream.
	 */
	public static String readStream(InputStream input, String charset) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = input.read(buffer)) != -1) {
			bos.write(buffer, 0, n);
		}
		return new String(bos.toByteArray(), charset);
	}

	/**
	 * A path from a page: absolute (or file://) as it is, else under farmDir. A file that is to be
	 * written gets its folders made.
	 */
	public static File resolveFile(String path, boolean existing) {
		if (path.startsWith("file://")) {
			path = path.substring(7);
		}
		File file = path.startsWith("/") ? new File(path) : new File(AppConfig.farmDir, path);
		if (!existing) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	/** True where the text says no: null, "", "0", "false" or "no". */
	public static boolean toBoolean(String value) {
		return value == null || value.length() == 0 || value.equals("0") || value.equalsIgnoreCase("false")
				|| value.equalsIgnoreCase("no");
	}

	public static String toObjectKey(int id) {
		return "view" + id;
	}

	/** Runs object.onresult(code, "value") in the page. */
	public void sendResult(BrowserPage page, String object, int code, String value) {
		// Backslashes are doubled first so that the ones added by the later replacements are not
		// doubled again; for example, a"b becomes a\"b inside the quoted argument.
		String text = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		page.loadScript(object + ".onresult(" + code + ", \"" + text + "\")");
	}

	public String processCommand(BrowserPage page, String command) {
		// The -1 limit keeps empty trailing parts. Slot 1 of args stays null: the name takes slot
		// 0, and the method and its arguments start at slot 2, so "app/render/t/%7B%7D" gives
		// [app, null, render, t, {}].
		String[] parts = command.split("/", -1);
		String[] args = new String[parts.length + 1];
		args[0] = Uri.decode(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			args[i + 1] = Uri.decode(parts[i]);
		}
		try {
			String result = null;
			// An unregistered name gives null here and, unless it is "app" or a view, ends as
			// "false".
			Object plugin = PluginManager.getInstance().getPlugin(args[0]);
			if (args[0].equals("app")) {
				return invokeApp(page, args);
			} else if (args[0].startsWith("view")) {
				// This is the key that toObjectKey made; for example, "view12" gives id 12.
				final int id = Integer.parseInt(args[0].substring(4));
				final ScriptableView view = page.getScriptableView(id);
				// This thread blocks in get until the UI thread has run the view; an exception
				// there comes out of get and ends as "false".
				FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
					public String call() {
						return view.invoke(id, args, page);
					}
				});
				page.getActivity().runOnUiThread(task);
				result = task.get();
			} else if (plugin instanceof ShareHandler) {
				ShareHandler share = (ShareHandler) plugin;
				Activity activity = page.getActivity();
				boolean done = false;
				// args[2] names the method; an unknown one leaves done false.
				if (args[2].equals("sendSms")) {
					done = share.sendSms(activity, args[3]);
				} else if (args[2].equals("sendMmsWithImage")) {
					done = share.sendMmsWithImage(activity, args[3], args[4]);
				} else if (args[2].equals("shareWeb")) {
					done = share.shareWeb(activity, args[3], args[4], args[5], args[6]);
				} else if (args[2].equals("shareLink")) {
					done = share.shareLink(activity, args[3], args[4], args[5], args[6]);
				}
				result = "" + done;
			} else if (plugin instanceof PaymentHandler && args[2].equals("pay")) {
				((PaymentHandler) plugin).pay(page.getActivity(), new JSONObject(args[4]),
						runtime.newCallback(page, Integer.parseInt(args[3])));
				// The outcome comes later through a callback for the code in args[3]; args[4]
				// holds the options as JSON.
				result = "void";
			}
			return result == null ? "false" : result;
		} catch (Exception e) {
			e.printStackTrace();
			return "false";
		}
	}

	private String invokeApp(BrowserPage page, String[] args) throws Exception {
		String method = args[2];
		int argc = args.length - 3;
		if (method.equals("setGoBack")) {
			page.setGoBack(argc > 0 ? args[3] : null);
			return "void";
		} else if (method.equals("setPreference")) {
			// Only this key is stored as an int, in the default preferences; the rest go as
			// strings to the package-named file.
			if (args[3].equals("js_nowifidealpic")) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putInt(args[3], Integer.parseInt(args[4])).commit();
			} else {
				// js_no_download, js_update_post, deviceId and the plugins' settings
				getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString(args[3], args[4]).commit();
				// Registration runs again after a UnionPay setting is committed.
				if (args[3].startsWith("UnionPay.")) UnionPayHandler.register();
			}
			return "true";
		} else if (method.equals("datePicker")) {
			return runtime.datePicker(page, Integer.parseInt(args[3]));
		} else if (method.equals("timePicker")) {
			return runtime.timePicker(page, Integer.parseInt(args[3]));
		} else if (method.equals("httpRequest")) {
			return runtime.httpRequest(page, Integer.parseInt(args[3]), args[4], args[5], argc > 3 ? args[6] : null);
		} else if (method.equals("createView")) {
			return runtime.createView(page, args[3], args[4]);
		} else if (method.equals("download")) {
			// args[6] is a yes-flag through !toBoolean: "1" gives true, and "0" or "" give false.
			// This callback also records the package's download time.
			return "" + DownloadManager.getInstance().addItem(args[4], args[5], !toBoolean(args[6]),
					new PageCallback(this, page, Integer.parseInt(args[3]), true));
		} else if (method.equals("downloadUrl")) {
			String post = args[7].length() > 0 ? args[7] : null;
			return "" + DownloadManager.getInstance().addItem(new URL(args[4]), args[5], resolveFile(args[6], false), post,
					new PageCallback(this, page, Integer.parseInt(args[3]), false));
		} else if (method.equals("removeDownload")) {
			return "" + DownloadManager.getInstance().removeItem(args[3]);
		} else if (method.equals("isDownloading")) {
			return "" + DownloadManager.getInstance().isDownloading(args[3]);
		} else if (method.equals("openDownloads")) {
			// An empty first argument counts as absent and opens the download page.
			if (argc > 0 && args[3].length() > 0) {
				DownloadManager.getInstance().openFromView(args[3], page.getView());
			} else {
				DownloadManager.getInstance().openDownloadPage(page.getActivity());
			}
			return "void";
		} else if (method.equals("schedule")) {
			return "" + NoticeScheduler.getInstance().schedule(args[3], args[4], args[5], args[6]);
		} else if (method.equals("cancelNotices")) {
			return "" + NoticeScheduler.getInstance().cancelNotices(argc > 0 ? args[3] : null);
		} else if (method.equals("synchro")) {
			// Each call opens the database and replaces any earlier SynchroManager.
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(resolveFile(args[4], false), null);
			synchro = new SynchroManager(database, new JSONObject(args[5]), this);
			synchro.setListener(new PageCallback(this, page, Integer.parseInt(args[3]), false));
			return "true";
		} else if (method.equals("switchMember")) {
			return "" + synchro.switchMember(Long.parseLong(args[3]), argc > 1 ? args[4] : null);
		} else if (method.equals("synchroTables")) {
			synchro.synchroTablesByName(argc > 0 ? args[3] : null);
			return "void";
		} else if (method.equals("uploadImage")) {
			synchro.onStatus(args[3], 0);
			return "void";
		} else if (method.equals("render")) {
			return templates.render(args[3], args[4]);
		}
		// Unknown methods answer "false", as failures do.
		return "false";
	}

}
