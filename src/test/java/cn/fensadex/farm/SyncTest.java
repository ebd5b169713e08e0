/*
 * Exercises the app's table and image sync against the test server. open() sets the active
 * network, creates the local tables and hands the page's synchro call the description in TABLES;
 * login() then calls switchMember, and each test waits until result code 7 answers "0". Server
 * data is kept as plain files under WWW/synchro/<member code>, which tests write before a sync and
 * read afterwards to see what was uploaded. rows() then checks id mapping, replaced children, full
 * downloads and sync times in the database, and one test swaps in a local HttpServer to send
 * answers the app must refuse.
 */
package cn.fensadex.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.fensadex.common.AppConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Table and image sync: the page's synchro, switchMember, synchroTables and uploadImage. */
public class SyncTest extends AppTestBase {
	/**
	 * The description is single-quoted JSON without its opening brace, which open() adds together
	 * with an optional server entry. notes is of type "update" with a member column, items as its
	 * "many" children and tags as "relate" rows, both linked by their note column; news is
	 * "download" and prices "fulldown"; idmap is the synchro_map table of old and new ids.
	 */
	static final String TABLES = "'synchro_map':'idmap','tables':[{'table':'notes','type':'update','member':'member',"
			+ "'many':[{'table':'items','column':'note'}],'relate':[{'table':'tags','column':'note'}]},"
			+ "{'table':'news','type':'download'},{'table':'prices','type':'fulldown'}]}";
	/**
	 * The same file the app syncs, opened here so that tests can seed it and query it directly.
	 */
	SQLiteDatabase db;
	/**
	 * Each test gets its own copy, so one can change the description before calling open().
	 */
	String tables = TABLES;

	void open(String name, String server) throws Exception {
		open(name, server, ConnectivityManager.TYPE_WIFI);
	}

	/** Opens the database on the given network: wifi moves images and runs a full sync at once. */
	void open(String name, String server, int network) throws Exception {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network type decides image moves: wifi lets images move at once, while on mobile
		// they wait until the page sets js_nowifidealpic.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true, true));
		// The database is opened at the path the app resolves for the same name, so the test and
		// the app share one file.
		db = SQLiteDatabase.openOrCreateDatabase(AndroidApp.resolveFile(name, false), null);
		// Besides the tables in TABLES, synchro_info keeps one last sync time per member and
		// table, as its UNIQUE pair enforces.
		for (String t : new String[] { "notes(id INTEGER PRIMARY KEY, member INT, title TEXT, updated INT)",
				"items(note INT, text TEXT)", "tags(note INT, tag TEXT)", "idmap(kindof TEXT, oldid INT, newid INT)",
				"news(id INTEGER PRIMARY KEY, title TEXT, updated INT)", "prices(id INTEGER PRIMARY KEY, price TEXT, updated INT)",
				"synchro_info(member INT, kindof TEXT, lastime INT, UNIQUE(member, kindof))" })
			db.execSQL("CREATE TABLE " + t);
		assertEquals("true", bridge("app", "synchro", "7", name, "{" + server + tables));
	}

	/** The member's folder on the server, emptied. */
	static File member(String code) throws Exception {
		// Paths are deleted in reverse order, so files and subfolders go before their folders; the
		// emptied folder itself is removed as well and is recreated by later writes.
		File dir = new File(WWW, "synchro/" + code);
		if (dir.exists())
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		return dir;
	}

	/** Logs in straight after the page's synchro. */
	void login(String id, String code) throws Exception {
		// Tests also call switchMember with id "0" and an empty code to log the member out.
		assertEquals("true", bridge("app", "switchMember", id, code));
	}

	/**
	 * Rows are joined with ";" and columns with ","; for example, two rows (5, hello) and (2, 1.5)
	 * give "5,hello;2,1.5;", and an SQL NULL is written as "null".
	 */
	String rows(String sql) {
		StringBuilder out = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++)
					out.append(i > 0 ? "," : "").append(c.getString(i));
				out.append(';');
			}
		}
		return out.toString();
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "utf-8");
	}

	@Test
	public void membersSyncTheirRowsAndImages() throws Exception {
		File ann = member("ann"), bob = member("bob");
		write(new File(ann, "news.json"), "[{\"id\":5,\"title\":\"hello\",\"updated\":3}]");
		write(new File(ann, "prices.json"), "[{\"id\":2,\"price\":\"1.5\",\"updated\":3}]");
		write(new File(ann, "images/shared.jpg"), "server image");
		// The local copy is deleted first, so its length only reaches 12 through a new download.
		File down = new File(AppConfig.farmDir, "Pictures/shared.jpg");
		down.delete();
		open("sync/job.db", "");
		// Negative ids mark local rows not yet sent; note -1 belongs to member 1 (ann), and note
		// -2 to member 2 (bob).
		db.execSQL("INSERT INTO notes VALUES (-1, 1, 'mine', 0), (-2, 2, 'theirs', 0)");
		db.execSQL("INSERT INTO items VALUES (-1, 'a'), (-2, 'b')");
		db.execSQL("INSERT INTO tags VALUES (-1, 't')");
		// newid 0 until the sync stores the id the server gives note -1.
		db.execSQL("INSERT INTO idmap VALUES ('notes', -1, 0)");
		login("1", "ann");
		assertEquals("0", awaitResult(7));
		// The sent note gets a positive id and an update time, and that id must replace -1 in
		// items, tags and idmap, giving three copies.
		String id = rows("SELECT id FROM notes WHERE title = 'mine' AND id > 0 AND updated > 0");
		assertEquals(id + id + id, rows("SELECT note FROM items WHERE text = 'a' UNION ALL SELECT note FROM tags "
				+ "UNION ALL SELECT newid FROM idmap"));
		// Bob's note is left alone during ann's sync.
		assertEquals("-2,0;", rows("SELECT id, updated FROM notes WHERE member = 2"));
		assertEquals("5,hello;2,1.5;", rows("SELECT id, title FROM news UNION ALL SELECT id, price FROM prices"));

		write(new File(AppConfig.farmDir, "Pictures/mine.jpg"), "my image");
		bridge("app", "uploadImage", "Pictures/mine.jpg");
		File up = new File(ann, "images/mine.jpg");
		// The loop polls for up to 200 × 50 ms, or 10 s, until the upload holds the 8 bytes of "my
		// image" and the download holds the 12 bytes of "server image".
		for (int i = 0; i < 200 && (up.length() < 8 || down.length() < 12); i++)
			Thread.sleep(50);
		assertEquals("my image", read(up));
		assertEquals("server image", read(down));

		assertEquals("true", bridge("app", "switchMember", "0", ""));
		// This clears the page's last loaded URL, which still holds the previous sync's answer.
		page.loadUrl("about:blank");
		login("2", "bob");
		assertEquals("0", awaitResult(7));
		// After bob's sync, both notes have positive ids, and the items a and b point at them.
		assertEquals("a;b;", rows("SELECT text FROM notes n JOIN items ON note = n.id WHERE n.id > 0 ORDER BY text"));
		assertTrue(read(new File(bob, "notes.json")).contains("theirs"));
		// Each member's notes.json on the server holds only that member's rows.
		assertTrue(!read(new File(bob, "notes.json")).contains("mine") && !read(new File(ann, "notes.json")).contains("theirs"));
	}

	@Test
	public void offWifiImagesWaitUntilThePageAllowsThem() throws Exception {
		File up = new File(member("eve"), "images/field.jpg");
		write(new File(AppConfig.farmDir, "Pictures/field.jpg"), "field image");
		open("sync/mobile.db", "", ConnectivityManager.TYPE_MOBILE);
		login("5", "eve");
		assertEquals("0", awaitResult(7));
		bridge("app", "uploadImage", "Pictures/field.jpg");
		// The upload is given a fixed 1.5 s on mobile, after which it must not yet have arrived.
		Thread.sleep(1500);
		assertFalse(up.exists());
		// With js_nowifidealpic set to "1", the same upload now goes out over mobile; "field
		// image" is 11 bytes, the length polled for below.
		assertEquals("true", bridge("app", "setPreference", "js_nowifidealpic", "1"));
		bridge("app", "uploadImage", "Pictures/field.jpg");
		for (int i = 0; i < 200 && up.length() < 11; i++)
			Thread.sleep(50);
		assertEquals("field image", read(up));
	}

	@Test
	public void importAppliesEachKindOfAnswer() throws Exception {
		File cid = member("cid");
		// The server answers note 9 in full, together with its items.
		write(new File(cid, "notes.json"), "[{\"id\":9,\"member\":3,\"title\":\"new\",\"updated\":5,\"items\":[{\"note\":9,\"text\":\"n1\"}]}]");
		write(new File(cid, "prices.json"), "[{\"id\":2,\"price\":\"9\",\"updated\":5}]");
		open("sync/import.db", "");
		// Note 3 has a local edit not yet sent (updated 0), and note 9 holds an old local copy.
		db.execSQL("INSERT INTO notes VALUES (3, 3, 'edited', 0), (9, 3, 'old', 1)");
		db.execSQL("INSERT INTO items VALUES (9, 'o1'), (9, 'o2')");
		// A price that is not on the server, which the fulldown must remove.
		db.execSQL("INSERT INTO prices VALUES (99, 'stale', 1)");
		login("3", "cid");
		assertEquals("0", awaitResult(7));
		// an id and updated only: the row is marked sent; a full row replaces the row and its children
		assertEquals("3,edited;", rows("SELECT id, title FROM notes WHERE updated > 5"));
		assertEquals("9,new,5;", rows("SELECT id, title, updated FROM notes WHERE updated <= 5"));
		assertEquals("9,n1;", rows("SELECT note, text FROM items"));
		// fulldown empties the table first; a table answered with no rows keeps its old time
		assertEquals("2,9;", rows("SELECT id, price FROM prices"));
		// cid has no news.json, so news has no answer and its lastime stays at 0, while notes and
		// prices get times.
		assertEquals("news,0;notes,1;prices,1;", rows("SELECT kindof, lastime > 0 FROM synchro_info WHERE member = 3 ORDER BY kindof"));
	}

	@Test
	public void aTableWithoutRelatedColumnsMapsItsNewIdsAndKeepsNulls() throws Exception {
		File gus = member("gus");
		// The server row's note is JSON null.
		write(new File(gus, "logs.json"), "[{\"id\":50,\"note\":null,\"updated\":3}]");
		// A description with a single table and no "many" or "relate" lists.
		tables = "'synchro_map':'idmap','tables':[{'table':'logs','type':'update'}]}";
		open("sync/logs.db", "");
		db.execSQL("CREATE TABLE logs(id INTEGER PRIMARY KEY, note TEXT, updated INT)");
		db.execSQL("INSERT INTO logs VALUES (-1, 'mine', 0)");
		db.execSQL("INSERT INTO idmap VALUES ('logs', -1, 0)");
		login("6", "gus");
		assertEquals("0", awaitResult(7));
		// The local row and its idmap entry both get the same new id, 51.
		assertEquals("51;51;", rows("SELECT id FROM logs WHERE note = 'mine' UNION ALL SELECT newid FROM idmap"));
		// JSON null is stored as SQL NULL, not as the text "null".
		assertEquals("50;", rows("SELECT id FROM logs WHERE note IS NULL"));
	}

	@Test
	public void rowsOfAFailedImportComeAgainAtTheNextSync() throws Exception {
		File hal = member("hal");
		// The note has no items list, although notes declares items as its "many" children.
		write(new File(hal, "notes.json"), "[{\"id\":9,\"member\":8,\"title\":\"new\",\"updated\":5}]");
		open("sync/again.db", "");
		login("8", "hal");
		assertEquals("0", awaitResult(7));
		assertEquals("", rows("SELECT id FROM notes")); // no items: the import is rolled back
		// The same row with an empty items list, which the next sync imports.
		write(new File(hal, "notes.json"), "[{\"id\":9,\"member\":8,\"title\":\"new\",\"updated\":5,\"items\":[]}]");
		page.loadUrl("about:blank");
		bridge("app", "synchroTables");
		assertEquals("0", awaitResult(7));
		assertEquals("9,new;", rows("SELECT id, title FROM notes"));
	}

	@Test
	public void answersTheAppMustNotApply() throws Exception {
		// The first answer succeeds but has updated -1; the second fails with errcode 5. Neither
		// of them may write news.
		String[] answers = { "{'success':true,'errcode':0,'result':[{'table':'news','updated':-1,'rows':[{'id':1,'title':'x'}]}]}",
				"{'success':false,'errcode':5,'result':[{'table':'news','updated':9,'rows':[{'id':1,'title':'x'}]}]}" };
		AtomicInteger n = new AtomicInteger();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			x.getRequestBody().readAllBytes();
			// Math.min holds the index at 1, so every request after the first gets the failing
			// answer; the JSON is Base64-encoded before it is sent.
			byte[] body = Base64.getEncoder().encode(answers[Math.min(n.getAndIncrement(), 1)].getBytes());
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		try {
			// Port 0 above lets the system pick a free port, which is passed as the server entry.
			open("sync/refused.db", "'server':'127.0.0.1:" + http.getAddress().getPort() + "',");
			login("4", "dan");
			assertEquals("0", awaitResult(7));
			assertEquals("", rows("SELECT * FROM news"));
			page.loadUrl("about:blank");
			bridge("app", "synchroTables");
			// The failing answer's errcode 5 becomes the result the page receives.
			assertEquals("5", awaitResult(7));
			assertEquals("", rows("SELECT * FROM news"));
		} finally {
			// The server is stopped in finally, so it doesn't outlive a failed assertion.
			http.stop(0);
		}
	}
}
