/*
 * Keeps a local SQLite database and a set of picture files in step with a server, using POST
 * requests whose JSON payloads are encrypted and decrypted with DesCipher. The constructor reads a
 * JSON configuration into one TableInfo per synchronized table, starts its own looper thread and
 * waits until that thread's Handler exists, so every TablesRunnable and ImageTaskRunnable posted
 * later runs one at a time on that thread. Nothing is sent until switchMember sets a non-zero
 * member, which loads each table's last-synchronized time from the info table and that member's
 * queued image paths from SharedPreferences. synchroTables sends local rows whose updated column
 * is 0 together with each table's last time, and importTables writes the server's answer back, one
 * transaction per table; image transfers are kept as a list of ImageTask entries mirrored into two
 * preference string sets.
 */
package cn.fensadex.common;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import cn.fensadex.farm.AndroidApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable only to host the looper thread started by the constructor, and
 * StatusListener so that each reported resource path becomes a queued upload.
 */
public class SynchroManager implements StatusListener, Runnable {
	/**
	 * Preference key for an int; a value above 0 lets image transfers start even when the network
	 * seen at construction was not Wi-Fi.
	 */
	private final String nowifiDealPicKey = "js_nowifidealpic";
	private SharedPreferences preferences;
	private SQLiteDatabase database;

	private URL serverUrl;
	private Handler handler;
	private final ConditionVariable handlerReady = new ConditionVariable();

	/**
	 * Optional table with kindof, oldid and newid columns; it is emptied at construction, and
	 * importTables sets newid when a negative local key is replaced.
	 */
	private String synchroMapTable;
	private String synchroInfoTable;
	/**
	 * Column name, also used as the JSON key, holding a row's synchronized time; rows with 0 here
	 * are local changes the server has not yet acknowledged, and only those are sent by
	 * queryTableRows.
	 */
	private String updatedField = "updated";
	private String memberCode;
	private String lastimeKey; // 'lastime_' . memberId

	private int version;
	/**
	 * Seeded from the low 24 bits of the clock and incremented before each table or download
	 * request; it is sent both in the Request-Id header and as the reqid field.
	 */
	private int requestId;
	private long memberId;
	private Map<String, TableInfo> tables;
	private List<ImageTask> imageTasks;
	/**
	 * 0 when no network was connected at construction, 1 for Wi-Fi and 2 for any other type; only
	 * the constructor sets it, so later network changes are not seen.
	 */
	private int networkType;
	private boolean paused;

	private DesCipher crypto;
	private ProgressListener listener;

	/**
	 * Delayed runnables whose references are kept so cancelTasks can remove them; a non-null
	 * tablesTask also stops synchroTablesByName from scheduling a second delayed sync.
	 */
	Runnable imageTimer;
	private Runnable tablesTask;

	public SynchroManager(SQLiteDatabase database, JSONObject jsonObject, Context context) throws UnsupportedEncodingException,
			MalformedURLException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, JSONException {
		requestId = (int) (System.currentTimeMillis() & 0xFFFFFF);
		this.database = database;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network != null && network.isConnected())
			this.networkType = network.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
		this.crypto = new DesCipher(null);
		String server, _url;

		if (jsonObject.has("server") == true) {
			server = jsonObject.getString("server");
			if (server.indexOf(":/") < 0)
				_url = "http://" + server + "/synchro.php";
			else
				_url = server;
			this.serverUrl = new URL(_url);
		} else
			this.serverUrl = new URL(AndroidApp.getBaseUrl() + "synchro.php");

		// The stored preference takes precedence, and the configuration's version is saved only
		// while the stored value is 0, so a later configuration cannot change a non-zero stored
		// version.
		this.version = this.preferences.getInt("version", 0);
		if (this.version == 0) {
			this.version = jsonObject.optInt("version");
			this.preferences.edit().putInt("version", this.version).commit();
		}
		this.synchroInfoTable = jsonObject.optString("synchro_info", "synchro_info");

		if (jsonObject.has("updated"))
			this.updatedField = jsonObject.getString("updated");
		if (jsonObject.has("synchro_map")) {
			this.synchroMapTable = jsonObject.getString("synchro_map");
			// Deleting every row here starts each run with an empty id map, because deleteRows
			// with a null key has no WHERE clause.
			this.deleteRows(this.synchroMapTable, null, 0);
		}
		JSONArray tables = jsonObject.getJSONArray("tables");
		this.tables = new HashMap<String, TableInfo>(tables.length());
		for (int i = 0; i < tables.length(); i++) {
			TableInfo newTable = new TableInfo(this);
			JSONObject newObject = tables.getJSONObject(i);

			newTable.tableName = newObject.getString("table");
			String type = newObject.getString("type");
			// Any type other than the three known ones skips the entry entirely, so that table is
			// neither sent nor imported.
			if (type.equals("download"))
				newTable.syncType = 2;
			else if (type.equals("fulldown"))
				newTable.syncType = 3;
			else if (type.equals("update"))
				newTable.syncType = 1;
			else
				continue;
			newTable.memberColumn = newObject.optString("member", null);
			newTable.primaryKey = newObject.optString("primary", "id");
			// Each "many" entry names a child table and its column that holds the parent's primary
			// key; the names are also kept in childTables so they are excluded as columns when
			// parent rows are imported.
			if (newObject.has("many")) {
				JSONArray many = newObject.getJSONArray("many");
				newTable.childTables = new ArrayList<String>(many.length());
				for (int x = 0; x < many.length(); x++) {
					JSONObject object = many.getJSONObject(x);
					ChildTableInfo task = new ChildTableInfo(this);
					task.tableName = object.getString("table");
					task.column = object.getString("column");
					task.orderBy = object.optString("orderby", null);
					newTable.children.add(task);
					newTable.childTables.add(task.tableName);
				}
			}
			// Maps a related table to its column that refers to this table's key; a table listed
			// twice keeps the last column given.
			if (newObject.has("relate")) {
				JSONArray relate = newObject.getJSONArray("relate");
				newTable.relateColumns = new HashMap<String, String>(relate.length());
				for (int x = 0; x < relate.length(); x++) {
					JSONObject object = relate.getJSONObject(x);
					String column = object.getString("column");
					newTable.relateColumns.put(object.getString("table"), column);
				}
			}
			this.tables.put(newTable.tableName, newTable);
		}
		// The handler is created on the new thread, and blocking here until run opens handlerReady
		// guarantees that handler is non-null before any method can post to it.
		new Thread(this).start();
		this.handlerReady.block();
	}

	/**
	 * Every non-null value is stored as its string form and JSON null becomes SQL NULL; keys
	 * listed in exclude, which are child table names holding nested arrays, are left out.
	 */
	private ContentValues toContentValues(JSONObject object, List<String> exclude) throws JSONException {
		ContentValues values = new ContentValues();
		JSONArray keys = object.names();
		String columnName;
		for (int j = 0; j < keys.length(); j++) {
			columnName = keys.getString(j);
			if (exclude == null || exclude.contains(columnName) == false)
				values.put(columnName, object.isNull(columnName) ? null : object.getString(columnName));
		}
		return values;
	}

	/**
	 * Opens a POST to the configured server with 120-second timeouts and no redirects, writes the
	 * whole body at once and returns the connection for the caller to read the response.
	 */
	private HttpURLConnection openPostConnection(byte[] content, String contentType) throws IOException, NoSuchAlgorithmException {
		HttpURLConnection conn = (HttpURLConnection) this.serverUrl.openConnection();
		conn.setReadTimeout(120000);
		conn.setConnectTimeout(120000);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("User-Agent", AppConfig.userAgent);
		conn.setDoInput(true);
		conn.addRequestProperty("Request-App", "farm");
		conn.addRequestProperty("Request-Id", this.requestId + "");
		conn.setRequestProperty("Content-Length", content.length + "");

		// The Request-Md5 header is the hex MD5 of this text; with requestId 5 and a 10-byte body
		// it hashes "appsalt-5-10", and the %02x loop yields 32 lowercase hex characters.
		String x = String.format(Locale.US, "appsalt-%d-%d", this.requestId, content.length);
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(x.getBytes());
		byte[] digest = md.digest();
		StringBuilder builder = new StringBuilder(32);
		for (byte _a : digest) {
			x = String.format("%02x", _a);
			builder.append(x);
		}
		conn.addRequestProperty("Request-Md5", builder.toString());

		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		DataOutputStream output = new DataOutputStream(conn.getOutputStream());
		output.write(content);
		output.flush();
		output.close();
		return conn;
	}

	@SuppressLint("NewApi")
	private JSONArray cursorToJson(Cursor cursor) throws JSONException {
		JSONArray rows = new JSONArray();
		JSONObject object;
		int count = cursor.getColumnCount();
		String[] columns = new String[count];
		for (int i = 0; i < count; i++)
			columns[i] = cursor.getColumnName(i);
		while (cursor.moveToNext()) {
			object = new JSONObject();
			for (int i = 0; i < count; i++) {
				String name = columns[i];
				int type = cursor.getType(i);
				if (type == Cursor.FIELD_TYPE_NULL)
					object.put(name, JSONObject.NULL);
				else if (type == Cursor.FIELD_TYPE_INTEGER)
					object.put(name, cursor.getLong(i));
				else if (type == Cursor.FIELD_TYPE_FLOAT)
					object.put(name, cursor.getDouble(i));
				else
					object.put(name, cursor.getString(i));
			}
			rows.put(object);
		}
		return rows;
	}

	/**
	 * Selects the rows still marked 0 in the updated column, limited to the current member when
	 * the table has a member column and ordered by primary key, and attaches each child table's
	 * matching rows as an array under that child table's name.
	 */
	private JSONArray queryTableRows(TableInfo table) {
		JSONArray array = null;
		Cursor cursor = null;
		try {
			String where = this.updatedField + " = 0";
			if (table.memberColumn != null) {
				where = table.memberColumn + " = ? AND " + where;
				cursor = this.database.query(table.tableName, null, where, new String[] { this.memberId + "" }, null, null, table.primaryKey);
			} else
				cursor = this.database.query(table.tableName, null, where, null, null, null, table.primaryKey);
			array = this.cursorToJson(cursor);
			JSONObject jsonObject;
			// With no child tables the loop is skipped and the rows are returned as they are.
			int size = table.children.isEmpty() ? 0 : array.length();
			for (int j = 0; j < size; j++) {
				jsonObject = array.getJSONObject(j);
				String[] _keyValue = new String[] { "" + jsonObject.getLong(table.primaryKey) };
				for (ChildTableInfo taskItem : table.children) {
					// The previous cursor is closed before being reassigned, so the finally block
					// only has the last child cursor left to close.
					cursor.close();
					cursor = this.database.query(taskItem.tableName, null, taskItem.column + " = ?", _keyValue, null, null, taskItem.orderBy);
					jsonObject.put(taskItem.tableName, this.cursorToJson(cursor));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns null instead of a partial array.
			array = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return array;
	}

	/**
	 * listType is a bit mask, where 1 rewrites the upload set, 2 the download set and 3 both; each
	 * set is rebuilt from the whole current task list under a per-member key.
	 */
	private void saveImageLists(int listType) {
		if (listType == 0)
			return;
		SharedPreferences.Editor editor = this.preferences.edit();
		if ((listType & 1) != 0) {
			Set<String> _set = new HashSet<String>();
			for (ImageTask item : this.imageTasks) {
				if (item.upload == true)
					_set.add(item.path);
			}
			editor.putStringSet("imageUploads_" + this.memberId, _set);
		}
		if ((listType & 2) != 0) {
			Set<String> _set = new HashSet<String>();
			for (ImageTask item : this.imageTasks) {
				if (item.upload == false)
					_set.add(item.path);
			}
			editor.putStringSet("imageDownloads_" + this.memberId, _set);
		}
		editor.commit();
	}

	/**
	 * Runs one transfer on the looper thread: an upload of a local file, a plain GET when the path
	 * starts with "http:", or otherwise a download request to the sync server; a task is removed
	 * and the list persisted only on success, so failed tasks stay queued.
	 */
	void synchroImage(ImageTask task) throws IOException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, JSONException {
		HttpURLConnection conn;
		int httpCode;
		InputStream input;
		System.out.println("synchroImage: " + task.path);
		if (task.upload == true) //UPLOAD 
		{
			File imageFile = new File(AppConfig.farmDir, task.path);
			if (imageFile.isFile() == true) {
				ByteArrayOutputStream compressed = new ByteArrayOutputStream();
				// Boundary from the path's hash and the current time, so it changes for every
				// upload.
				String boundary = "--" + task.path.hashCode() + System.currentTimeMillis();
				StringBuilder builder = new StringBuilder(512);
				builder.append("\r\n--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"member\"\r\n\r\n")
						.append(this.memberCode);
				builder.append("\r\n--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"version\"\r\n\r\n")
						.append(this.version);
				builder.append("\r\n--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\n")
						.append("member_upload");
				builder.append("\r\n--").append(boundary)
						.append("\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"").append(task.path)
						.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				// The multipart header fields and the file bytes are built entirely in memory
				// before the request is opened, because openPostConnection needs the full body and
				// its length.
				compressed.write(builder.toString().getBytes("utf-8"));
				FileInputStream fileStream = new FileInputStream(imageFile);
				byte[] buffer = new byte[8192];
				int bytesRead;

				while (true) {
					bytesRead = fileStream.read(buffer, 0, 8192);
					if (bytesRead == -1)
						break;
					compressed.write(buffer, 0, bytesRead);
				}
				fileStream.close();
				compressed.write(("\r\n--" + boundary + "--\r\n").getBytes());

				conn = this.openPostConnection(compressed.toByteArray(), "multipart/form-data; boundary=" + boundary);
				httpCode = conn.getResponseCode();
				if (httpCode == HttpURLConnection.HTTP_OK) {
					input = conn.getInputStream();
					String ecrypted = AndroidApp.readStream(input, "utf-8");
					JSONObject jsonObect = new JSONObject(this.crypto.decrypt(ecrypted));
					input.close();
					if (jsonObect.getBoolean("success") == true) {
						// imageTasks becomes null when switchMember logs out during the transfer;
						// returning here avoids touching a list that no longer exists.
						if (this.imageTasks == null)
							return;
						this.imageTasks.remove(task);
						this.saveImageLists(1);
					} else {
						System.out.println("synchroImage errcode: " + jsonObect.getInt("errcode"));
					}
				} else
					System.out.println("synchroImage http status: " + httpCode);
			} else {
				// A queued upload whose file is gone is dropped for good rather than retried.
				System.out.println("upload file: " + task.path + " not found");
				this.imageTasks.remove(task);
				this.saveImageLists(1);
			}
		} else if (task.path.startsWith("http:") == true) //DIRECT DOWNLOAD
		{
			// Only "http:" paths take this branch; any other path, including "https:" ones, goes
			// through the server download request below.
			conn = (HttpURLConnection) new URL(task.path).openConnection();
			conn.setReadTimeout(120000);
			conn.setConnectTimeout(120000);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("User-Agent", AppConfig.userAgent);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");

			httpCode = conn.getResponseCode();
			if (httpCode == HttpURLConnection.HTTP_OK) {
				// Only the last path segment is kept, so every download lands directly in the
				// Pictures folder.
				File imageFile = new File(AppConfig.farmDir, "Pictures/" + this.fileNameOf(task.path));
				FileOutputStream output = new FileOutputStream(imageFile);
				input = conn.getInputStream();
				byte[] buffer = new byte[8192];
				int bytesRead;
				while (true) {
					bytesRead = input.read(buffer, 0, 8192);
					if (bytesRead == -1)
						break;
					output.write(buffer, 0, bytesRead);
				}
				output.close();
				input.close();
				if (this.imageTasks == null)
					return;
				this.imageTasks.remove(task);
				this.saveImageLists(2);
			} else
				System.out.println("synchroImage http status: " + httpCode);
		} else //DEFAULT DOWNLOAD
		{
			// Form body for a server-side download; the server answers with encrypted JSON whose
			// result field holds the file as Base64.
			StringBuilder builder = new StringBuilder(96);
			builder.append("member=").append(this.memberCode);
			builder.append("&version=").append(this.version);
			builder.append("&action=").append("member_donwload");
			builder.append("&reqid=").append(++this.requestId);
			builder.append("&donwload=").append(task.path);
			conn = this.openPostConnection(builder.toString().getBytes("utf-8"), "application/x-www-form-urlencoded");
			httpCode = conn.getResponseCode();
			if (httpCode == HttpURLConnection.HTTP_OK) {
				input = conn.getInputStream();
				String ecrypted = AndroidApp.readStream(input, "utf-8");
				JSONObject jsonObect = new JSONObject(this.crypto.decrypt(ecrypted));
				input.close();
				if (jsonObect.getBoolean("success") == true) {
					File imageFile = new File(AppConfig.farmDir, "Pictures/" + this.fileNameOf(task.path));
					byte[] decodedBytes = Base64.decode(jsonObect.getString("result"), Base64.NO_WRAP);
					FileOutputStream output = new FileOutputStream(imageFile);
					output.write(decodedBytes);
					output.close();
					if (this.imageTasks == null)
						return;
					this.imageTasks.remove(task);
					this.saveImageLists(2);
				} else
					System.out.println("synchroImage errcode: " + jsonObect.getInt("errcode"));
			} else
				System.out.println("synchroImage http status: " + httpCode);
		}
		// Whatever the outcome, another ImageTaskRunnable with no task is posted when Wi-Fi or the
		// preference allows it, so processing goes on after each transfer.
		if (this.networkType == 1 || this.preferences.getInt(nowifiDealPicKey, 0) > 0)
			this.handler.post(new ImageTaskRunnable(this, null));
	}

	/**
	 * With a null key every row of the table is deleted and value is ignored; otherwise only rows
	 * whose key column equals value are deleted.
	 */
	private void deleteRows(String table, String key, long value) {
		StringBuilder builder = new StringBuilder(64);
		builder.append("DELETE FROM ").append(table);
		if (key != null)
			builder.append(" WHERE ").append(key).append(" = ?");
		SQLiteStatement statement = this.database.compileStatement(builder.toString());
		if (key != null)
			statement.bindLong(1, value);
		statement.execute();
		statement.close();
		System.out.println(builder.toString() + " id:" + value);
	}

	/**
	 * Applies each server result entry to its table inside its own transaction, so a failure rolls
	 * back only that table and restores its in-memory time.
	 */
	private void importTables(JSONArray tables) throws JSONException {
		String tblName;
		for (int i = 0; i < tables.length(); i++) {
			JSONObject jsonObject = tables.getJSONObject(i);
			tblName = jsonObject.getString("table");
			TableInfo record = this.tables.get(tblName);
			// Entries for unconfigured tables are ignored, except the image entry, which carries
			// file names to download.
			if (record == null) {
				if (tblName.equals("_image_table_") == true)
					this.importImages(jsonObject);
				continue;
			}
			int lastimed = jsonObject.optInt(this.updatedField);
			// A time of -1 means the table is skipped with no change.
			if (lastimed == -1)
				continue;
			int previous = record.lastime;
			try {
				// started first so that the finally block always has a transaction to end
				this.database.beginTransaction();
				JSONArray rows = jsonObject.getJSONArray("rows");
				// A positive time with no rows leaves the table and its stored time as they are;
				// the transaction ends without success, but nothing has been written to it.
				if (lastimed > 0 && rows.length() < 1)
					continue;
				// The new time is set before rows are applied so it can be written to negative-key
				// rows and to the info table; the catch block puts back the old value if any step
				// fails.
				record.lastime = lastimed;
				Log.i("synchro", "importTable: " + record.tableName + " " + rows.length());
				if (record.syncType == 1) {
					ContentValues values;
					for (int j = 0; j < rows.length(); j++) {
						JSONObject rowItem = rows.getJSONObject(j);
						long oldid = rowItem.optLong(record.primaryKey, 0);
						// A negative local key is replaced by the server's identity value, and the
						// row's updated column is set to the new time, which takes it out of the
						// next upload.
						if (oldid < 0) {
							long newid = rowItem.getLong("identity");
							StringBuilder builder = new StringBuilder(64);
							builder.append("UPDATE ").append(record.tableName);
							builder.append(" SET ").append(record.primaryKey).append(" = ?");
							builder.append(", ").append(this.updatedField).append(" = ?");
							builder.append(" WHERE ").append(record.primaryKey).append(" = ?");
							SQLiteStatement statement = this.database.compileStatement(builder.toString());
							statement.bindLong(1, newid);
							statement.bindLong(2, record.lastime);
							statement.bindLong(3, oldid);
							statement.execute();
							statement.close();
							// Child rows that pointed to the old negative key are moved to the new
							// key, so the parent and its children stay linked.
							for (ChildTableInfo item : record.children) {
								builder = new StringBuilder(64);
								builder.append("UPDATE ").append(item.tableName);
								builder.append(" SET ").append(item.column).append(" = ?");
								builder.append(" WHERE ").append(item.column).append(" = ?");
								statement = this.database.compileStatement(builder.toString());
								statement.bindLong(1, newid);
								statement.bindLong(2, oldid);
								statement.execute();
								statement.close();
								builder.append(" " + oldid + "=>" + newid);
								System.out.println(builder.toString());
							}
							// Each related table's referring column is changed from the old key to
							// the new one in the same way.
							if (record.relateColumns != null) {
								for (Map.Entry<String, String> item : record.relateColumns.entrySet()) {
									builder = new StringBuilder(64);
									builder.append("UPDATE ").append(item.getKey());
									builder.append(" SET ").append(item.getValue()).append(" = ?");
									builder.append(" WHERE ").append(item.getValue()).append(" = ?");
									statement = this.database.compileStatement(builder.toString());
									statement.bindLong(1, newid);
									statement.bindLong(2, oldid);
									statement.execute();
									statement.close();
									builder.append(" " + oldid + "=>" + newid);
									System.out.println(builder.toString());
								}
							}
							// Records the new key for this table and old key, so code reading the
							// map can translate ids it still holds.
							if (this.synchroMapTable != null) {
								builder = new StringBuilder(64);
								builder.append("UPDATE ").append(this.synchroMapTable);
								builder.append(" SET newid = ? WHERE kindof = ? AND oldid = ?");
								statement = this.database.compileStatement(builder.toString());
								statement.bindLong(1, newid);
								statement.bindString(2, record.tableName);
								statement.bindLong(3, oldid);
								statement.execute();
								statement.close();
								builder.append(" " + oldid + "=>" + newid);
								System.out.println(builder.toString());
							}
						} else {
							// A row with only two fields just confirms an upload; for example
							// {"id":5,"updated":42} runs UPDATE t SET updated = 42 WHERE id = 5.
							if (rowItem.length() == 2) {
								StringBuilder builder = new StringBuilder(64);
								builder.append("UPDATE ").append(record.tableName);
								builder.append(" SET ").append(this.updatedField);
								builder.append(" = ? WHERE ").append(record.primaryKey).append(" = ?");
								SQLiteStatement statement = this.database.compileStatement(builder.toString());
								int _changed = rowItem.getInt(this.updatedField);
								statement.bindLong(1, _changed);
								statement.bindLong(2, oldid);
								statement.execute();
								statement.close();
								builder.append(" " + oldid + "=>" + _changed);
								System.out.println(builder.toString());
								continue;
							}
							// A full row replaces the local one by primary key, with the nested
							// child arrays left out as columns.
							values = this.toContentValues(rowItem, record.childTables);
							this.database.replace(record.tableName, null, values);
							for (ChildTableInfo item : record.children) {
								// Child rows are deleted by the parent key and then inserted again
								// from the nested array, so the local children end up exactly as
								// the server sent them.
								this.deleteRows(item.tableName, item.column, oldid);
								JSONArray children = rowItem.getJSONArray(item.tableName);
								for (int x = 0; x < children.length(); x++) {
									values = this.toContentValues(children.getJSONObject(x), null);
									this.database.insert(item.tableName, null, values);
								}
							}
							// The table's time for this member is written to the info table, but
							// only when a full row was applied; rows of the other two kinds change
							// only the in-memory time.
							values = new ContentValues();
							values.put("member", this.memberId);
							values.put("kindof", record.tableName);
							values.put("lastime", record.lastime);
							this.database.replace(this.synchroInfoTable, null, values);
						}
					}
					this.database.setTransactionSuccessful();
				} else {
					ContentValues values;
					// A full-download table is emptied first, so even a result with time 0 and no
					// rows leaves it empty.
					if (record.syncType == 3)
						this.deleteRows(record.tableName, null, 0);
					for (int j = 0; j < rows.length(); j++) {
						values = this.toContentValues(rows.getJSONObject(j), record.childTables);
						// insert reports a constraint failure by returning -1 rather than
						// throwing, so a row that clashes with an existing key is skipped and the
						// rest still commit.
						this.database.insert(record.tableName, null, values);
					}
					values = new ContentValues();
					values.put("member", this.memberId);
					values.put("kindof", record.tableName);
					values.put("lastime", record.lastime);
					this.database.replace(this.synchroInfoTable, null, values);
					this.database.setTransactionSuccessful();
				}
			} catch (Exception e) {
				record.lastime = previous; // rolled back: the rows are asked for again
				e.printStackTrace();
			} finally {
				this.database.endTransaction();
			}
		}
	}

	/**
	 * Queues a download for each listed file not already in the Pictures folder and not already
	 * queued, then persists the download set and starts processing if the network rules allow.
	 */
	private void importImages(JSONObject receivedJson) throws JSONException {
		JSONArray rows = receivedJson.getJSONArray("rows");
		if (rows.length() < 1)
			return;
		String baseUrl = null;
		if (receivedJson.has("baseurl"))
			baseUrl = receivedJson.getString("baseurl");
		File folder = new File(AppConfig.farmDir, "Pictures");
		boolean saveReq = false;
		for (int i = 0; i < rows.length(); i++) {
			String item = rows.getString(i);
			File imageFile = new File(folder, item);
			// The local check uses the bare name before any baseurl prefix, which matches where
			// downloads are saved by their last path segment.
			if (imageFile.isFile())
				continue;

			if (baseUrl != null)
				item = baseUrl + item;
			// Only queued downloads are compared, by full path including the prefix, so the same
			// name is not queued twice.
			if (this.isImageQueued(item) == false) {
				this.imageTasks.add(new ImageTask(this, item, false));
				saveReq = true;
			}
		}
		if (saveReq == true) {
			this.saveImageLists(2);
			if (this.networkType == 1 || this.preferences.getInt(nowifiDealPicKey, 0) > 0)
				this.handler.post(new ImageTaskRunnable(this, null));
		}
	}

	private boolean isImageQueued(String name) {
		if (this.imageTasks != null) {
			for (ImageTask item : this.imageTasks) {
				if (item.upload == false && item.path.equals(name))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the text after the last slash, so "a/b/c.jpg" gives "c.jpg", a name without a slash
	 * is returned unchanged, and a trailing slash gives an empty name.
	 */
	private String fileNameOf(String thumbFile) {
		int pos = thumbFile.lastIndexOf('/');
		if (pos >= 0)
			thumbFile = thumbFile.substring(pos + 1);
		return thumbFile;
	}

	/**
	 * Removes only the two delayed runnables tracked in fields; tasks already posted without a
	 * delay stay queued.
	 */
	public void cancelTasks() {
		if (this.imageTimer != null) {
			this.handler.removeCallbacks(this.imageTimer);
			this.imageTimer = null;
		}
		if (this.tablesTask != null) {
			this.handler.removeCallbacks(this.tablesTask);
			this.tablesTask = null;
		}
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * A null argument asks for a throttled full sync, an empty string forces one at once, and
	 * otherwise a comma-separated list picks configured tables; nothing happens while no member is
	 * set.
	 */
	public void synchroTablesByName(String names) {
		if (this.memberId == 0)
			return;
		if (names == null) {
			int now = (int) (System.currentTimeMillis() / 1000);
			// Only on a non-Wi-Fi network is the last full-sync time read; with latime 1000 and
			// now 1300 the sync is delayed by (1000 + 600 - 1300) * 1000 = 300000 ms, while on
			// Wi-Fi latime 0 makes it run at once.
			int latime = this.networkType == 2 ? this.preferences.getInt(this.lastimeKey, 0) : 0;
			if (latime + 600 < now)
				this.handler.post(new TablesRunnable(this, this.tables));
			else if (latime < now) {
				if (this.tablesTask == null) {
					this.tablesTask = new TablesRunnable(this, this.tables);
					this.handler.postDelayed(this.tablesTask, (latime + 600 - now) * 1000);
				}
			}
		} else if (names.length() == 0)
			this.handler.post(new TablesRunnable(this, this.tables));
		else {
			// Names are matched exactly with no trimming, so "a, b" matches "a" but not " b";
			// unknown names are dropped, and if none match nothing is posted.
			Map<String, TableInfo> tmpTable = new HashMap<String, TableInfo>();
			Set<String> keys = this.tables.keySet();
			String[] _names = names.split(",");
			for (String _name : _names) {
				if (keys.contains(_name) == true)
					tmpTable.put(_name, this.tables.get(_name));
			}
			if (tmpTable.size() >= 1)
				this.handler.post(new TablesRunnable(this, tmpTable));
		}
	}

	/**
	 * A zero id logs out and always returns true while tables exist; any other id loads that
	 * member's state and returns false if reading or seeding the info table fails.
	 */
	public boolean switchMember(long newMemberId, String memberCode) {
		if (this.tables == null)
			return false;
		// Logout clears the member, the image queue and every table's time, then drops every
		// pending message and runnable on the handler, not just the tracked ones.
		if (newMemberId == 0) { //LOGOUT
			this.cancelTasks();

			this.memberId = 0;
			this.lastimeKey = null;
			this.memberCode = null;
			this.imageTasks = null;
			for (Map.Entry<String, TableInfo> item : this.tables.entrySet()) {
				TableInfo tableInfo = item.getValue();
				tableInfo.lastime = 0;
			}
			this.handler.removeCallbacksAndMessages(null);
			return true;
		}
		this.memberId = newMemberId;
		this.memberCode = memberCode;
		this.lastimeKey = "lastime_" + newMemberId;
		// Saved uploads are added before saved downloads, so uploads are tried first by
		// startImages.
		this.imageTasks = new ArrayList<ImageTask>();
		Set<String> itemsU = this.preferences.getStringSet("imageUploads_" + this.memberId, null);
		if (itemsU != null) {
			for (String u : itemsU)
				this.imageTasks.add(new ImageTask(this, u, true));
		}

		Set<String> itemsD = this.preferences.getStringSet("imageDownloads_" + this.memberId, null);
		if (itemsD != null) {
			for (String d : itemsD)
				this.imageTasks.add(new ImageTask(this, d, false));
		}
		Log.i("synchro", "_synchroTasks: " + this.imageTasks.size());
		Map<String, Integer> lastimeTable = new HashMap<String, Integer>();
		String[] columns = new String[] { "kindof", "lastime" };
		Cursor cursor = null;
		try {
			// A failing query resets memberId to 0, which skips the seeding step and makes the
			// method return false.
			cursor = this.database.query(this.synchroInfoTable, columns, "member = ?", new String[] { newMemberId + "" }, null, null, null);
			while (cursor.moveToNext())
				lastimeTable.put(cursor.getString(0), cursor.getInt(1));
		} catch (Exception e) {
			this.memberId = 0;
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		SQLiteStatement statement = null;
		if (this.memberId > 0) {
			try {
				this.database.beginTransaction();
				StringBuilder builder = new StringBuilder(32);
				builder.append("INSERT INTO ").append(this.synchroInfoTable);
				builder.append("(member, kindof, lastime) VALUES (?, ?, 0)");
				statement = this.database.compileStatement(builder.toString());
				TableInfo tableInfo;

				// Tables with a stored time take it; tables without a row get one inserted with
				// time 0, in a single transaction so either all inserts persist or none do.
				for (Map.Entry<String, TableInfo> item : this.tables.entrySet()) {
					tableInfo = item.getValue();
					if (lastimeTable.containsKey(tableInfo.tableName))
						tableInfo.lastime = lastimeTable.get(tableInfo.tableName);
					else {
						statement.bindLong(1, this.memberId);
						statement.bindString(2, tableInfo.tableName);
						statement.execute();
					}
				}
				this.database.setTransactionSuccessful();
			} catch (Exception e) {
				this.memberId = 0;
				e.printStackTrace();
			} finally {
				if (statement != null)
					statement.close();
				this.database.endTransaction();
			}
		}
		// On success a full sync is posted at once, and image processing too when Wi-Fi or the
		// preference allows it.
		if (this.memberId == 0)
			return false;
		else {
			this.handler.post(new TablesRunnable(this, this.tables));
			if (this.networkType == 1 || this.preferences.getInt(nowifiDealPicKey, 0) > 0)
				this.handler.post(new ImageTaskRunnable(this, null));
			return true;
		}
	}

	@Override
	public void onStatus(String resourceUrl, int status) {
		if (this.imageTasks == null || resourceUrl == null)
			return;
		System.out.println("OnResource: " + resourceUrl);
		this.imageTasks.add(new ImageTask(this, resourceUrl, true));
		this.saveImageLists(1);
		if (this.networkType == 1 || this.preferences.getInt(nowifiDealPicKey, 0) > 0)
			this.handler.post(new ImageTaskRunnable(this, null));
	}

	/**
	 * Posts at most one task per call, namely the first one not tried for at least 3600 seconds;
	 * for example a task last tried at 1000 becomes eligible at 4600.
	 */
	public void startImages() {
		if (this.memberId == 0 || this.imageTasks == null || this.imageTasks.size() < 1)
			return;
		System.out.println("startImages");
		int timeStamp = (int) (System.currentTimeMillis() / 1000);
		for (ImageTask item : this.imageTasks) {
			if (item.lastTime + 3600 <= timeStamp) {
				item.lastTime = timeStamp;
				this.handler.post(new ImageTaskRunnable(this, item));
				return;
			}
		}
		// If every task was tried within the hour, one retry is scheduled 10 minutes later, unless
		// one is already pending.
		if (this.imageTimer == null) {
			this.imageTimer = new ImageTaskRunnable(this, null);
			this.handler.postDelayed(this.imageTimer, 600000);
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		this.handler = new Handler();
		this.handlerReady.open();
		Looper.loop();
	}

	/**
	 * Builds one request entry per given table, sends it encrypted and hands a successful result
	 * to importTables; this runs on the looper thread and throws on network, cipher or JSON
	 * failure.
	 */
	public void synchroTables(Map<String, TableInfo> tables) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject;
		TableInfo item;
		for (Map.Entry<String, TableInfo> _item : tables.entrySet()) {
			item = _item.getValue();
			jsonObject = new JSONObject();
			jsonObject.put("table", item.tableName);
			// Full-download tables always send time 0 so the server returns every row, while the
			// other types send their last time.
			if (item.syncType == 3)
				jsonObject.put(this.updatedField, 0);
			else
				jsonObject.put(this.updatedField, item.lastime);

			// Only update tables send their pending local rows.
			if (item.syncType == 1)
				jsonObject.put("rows", this.queryTableRows(item));
			jsonArray.put(jsonObject);
		}
		// This is an identity check, so only a full sync passed the shared map adds the image
		// entry and reschedules the next full sync; a subset from synchroTablesByName does
		// neither.
		if (tables == this.tables) {
			jsonObject = new JSONObject();
			jsonObject.put("table", "_image_table_");
			int latime = this.preferences.getInt(this.lastimeKey, 0);
			jsonObject.put(this.updatedField, latime);

			int nowtime = (int) (System.currentTimeMillis() / 1000);
			// The current time is saved before the request is made, so a failed request still
			// delays the next throttled sync on a non-Wi-Fi network.
			this.preferences.edit().putInt(this.lastimeKey, nowtime).commit();
			jsonArray.put(jsonObject);
			if (this.tablesTask != null)
				this.handler.removeCallbacks(this.tablesTask);
			this.tablesTask = new TablesRunnable(this, this.tables);
			// Reschedules the next full sync for 10 minutes later, replacing any delayed one still
			// pending.
			this.handler.postDelayed(this.tablesTask, 600000);
		}
		StringBuilder builder = new StringBuilder(1024);
		builder.append("member=").append(this.memberCode);
		builder.append("&version=").append(this.version);
		builder.append("&action=").append("member_synchro");
		builder.append("&reqid=").append(++this.requestId);
		// A new DesCipher is created for this request rather than the shared crypto field, and the
		// same instance decrypts the reply.
		DesCipher crypto = new DesCipher(null);
		System.out.print("encryptBase64:" + jsonArray.toString());
		builder.append("&json=").append(crypto.encrypt(jsonArray.toString()));
		HttpURLConnection conn = this.openPostConnection(builder.toString().getBytes("utf-8"), "application/x-www-form-urlencoded");
		int httpCode = conn.getResponseCode();
		if (httpCode == HttpURLConnection.HTTP_OK) {
			InputStream input = conn.getInputStream();
			String ecrypted = AndroidApp.readStream(input, "utf-8");
			System.out.println("decryptBase64:" + crypto.decrypt(ecrypted));
			JSONObject receivedJson = new JSONObject(crypto.decrypt(ecrypted));
			input.close();
			if (receivedJson.getBoolean("success") == true)
				this.importTables(receivedJson.getJSONArray("result"));
			else
				System.out.println("synchroTables errcode: " + receivedJson.getInt("errcode"));
			// The listener is given the errcode field after every 200 response, whether or not
			// importing took place.
			if (this.listener != null)
				this.listener.onProgress(receivedJson.getInt("errcode"));
		} else
			System.out.println("synchroTables http status: " + httpCode);
	}
}
