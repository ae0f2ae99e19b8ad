package com.lorrazo.ba.ct;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The local cache: one SQLite table per cache table name (created on first write), rows of
 * category, key, value (text or bytes), saved time and timeout (ms; <= 0 never expires).
 * Thread-safe. Also runs sqldb://&lt;table&gt;/remove?id=, /clear and /clear?droptable=YES.
 */
public class CacheUtil {
	/**
	 * Letters, digits and underscore only, and matches() requires the whole name to fit, so "a-b",
	 * "a b" and "" are rejected.
	 */
	private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z0-9_]+");
	private static final String SQL_TABLE_PREFIX = "tb_";

	protected CacheDBHelper dbHelper;
	/**
	 * Names without the prefix whose table is known to exist; a name must be removed when its
	 * table is dropped, or ensureTable would skip CREATE and the next write would fail.
	 */
	protected Set<String> knownTables = new HashSet<String>();
	/**
	 * Absolute time in ms; 0 means enabled and Long.MAX_VALUE means disabled until enableCache.
	 */
	protected long cacheDisabledUntil = 0;

	public CacheUtil(UserApp app) {
		dbHelper = new CacheDBHelper(app);
	}

	protected static boolean isPlainName(String table) {
		return table != null && PLAIN_NAME.matcher(table).matches();
	}

	private static String sqlTable(String table) {
		return SQL_TABLE_PREFIX + table;
	}

	private SQLiteDatabase getDb() {
		return dbHelper.getWritableDatabase();
	}

	public synchronized boolean isTableInited(String table) {
		// A rejected name reports false without touching the database.
		if (!isPlainName(table)) return false;
		if (knownTables.contains(table)) return true;
		Cursor c = getDb().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
				new String[] {sqlTable(table)});
		try {
			// Only a found table is remembered, so a missing table is looked up again on each
			// call; the cursor is closed by finally even on this early return.
			if (!c.moveToFirst()) return false;
		} finally {
			c.close();
		}
		knownTables.add(table);
		return true;
	}

	private void ensureTable(String table) {
		if (isTableInited(table)) return;
		// IF NOT EXISTS makes this harmless when the table exists but was not yet in knownTables.
		getDb().execSQL("CREATE TABLE IF NOT EXISTS " + sqlTable(table)
				+ " (ckey TEXT PRIMARY KEY, ccat TEXT, vtype INTEGER, vtext TEXT, vblob BLOB, savetm INTEGER, timeout INTEGER)");
		knownTables.add(table);
	}

	/** Upserts the row; byte[] values are kept as bytes, anything else as its text; null removes the key. */
	public synchronized void putToCache(String table, String itemCat, String key, Object value, long timeout) {
		// A null key is ignored, and a write while disabled is dropped silently.
		if (key == null || isCacheDisabled()) return;
		if (!isPlainName(table)) {
			UserApp.LogD("cache table name rejected: " + table);
			return;
		}
		if (value == null) {
			// The key is not null here, so only that key's row is deleted, never the whole
			// category.
			removeFromCache(table, itemCat, key);
			return;
		}
		ensureTable(table);
		ContentValues cv = new ContentValues();
		cv.put("ckey", key);
		// A null category is stored as "", which is what removeFromCache matches for a null
		// itemCat.
		cv.put("ccat", itemCat == null ? "" : itemCat);
		// vtype records the kind of value: 1 for byte[] in vblob, 0 for text in vtext; readRow
		// uses it to pick the column.
		if (value instanceof byte[]) {
			cv.put("vtype", 1);
			cv.put("vblob", (byte[]) value);
		} else {
			cv.put("vtype", 0);
			cv.put("vtext", value.toString());
		}
		cv.put("savetm", System.currentTimeMillis());
		cv.put("timeout", timeout);
		// ckey is the primary key, so REPLACE swaps the whole row and resets savetm: rewriting a
		// key restarts its timeout.
		getDb().insertWithOnConflict(sqlTable(table), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The value (String or byte[]), or null when missing, expired, without table or while disabled. */
	public synchronized Object getFromCache(String table, String key) {
		return readRow(table, key, true);
	}

	public synchronized boolean isCacheExists(String table, String key) {
		return readRow(table, key, false) != null;
	}

	/**
	 * With needValue false a live row gives Boolean.TRUE as a marker, so isCacheExists never loads
	 * the value.
	 */
	private Object readRow(String table, String key, boolean needValue) {
		if (key == null || isCacheDisabled() || !isTableInited(table)) return null;
		Cursor c = getDb().rawQuery("SELECT vtype, vtext, vblob, savetm, timeout FROM " + sqlTable(table)
				+ " WHERE ckey=?", new String[] {key});
		Object ret = null;
		boolean expired = false;
		try {
			if (!c.moveToFirst()) return null;
			long timeout = c.getLong(4);
			// Example: savetm 1000, timeout 500, now 1500 gives 1500 - 1000 = 500 >= 500, so the
			// row is expired; a timeout of 0 or less never expires.
			if (timeout > 0 && System.currentTimeMillis() - c.getLong(3) >= timeout)
				expired = true;
			else if (!needValue)
				ret = Boolean.TRUE;
			else if (c.getInt(0) == 1)
				ret = c.isNull(2) ? new byte[0] : c.getBlob(2);
			else
				ret = c.isNull(1) ? "" : c.getString(1);
		} finally {
			c.close();
		}
		// The delete runs after the cursor is closed, and ret is still null, so an expired row
		// reads as missing.
		if (expired)
			getDb().delete(sqlTable(table), "ckey=?", new String[] {key});
		return ret;
	}

	/** A null key clears the whole category (itemCat); a missing table is a no-op. */
	public synchronized void removeFromCache(String table, String itemCat, String key) {
		if (!isTableInited(table)) return;
		if (key != null)
			getDb().delete(sqlTable(table), "ckey=?", new String[] {key});
		else
			getDb().delete(sqlTable(table), "ccat=?", new String[] {itemCat == null ? "" : itemCat});
	}

	public Object executeCacheUrl(String url) {
		return executeCacheUrl(url, null);
	}

	/**
	 * sqldb://T/remove?id=KEY, sqldb://T/clear, sqldb://T/clear?droptable=YES. Returns Boolean.TRUE
	 * when done, FALSE for a bad url or name; null for other schemes. Never throws.
	 */
	public synchronized Object executeCacheUrl(String url, Map<String, Object> params) {
		if (url == null || !url.startsWith("sqldb://")) return null;
		try {
			String path = url.substring(8);
			int i = path.indexOf('?');
			if (i >= 0) path = path.substring(0, i);
			i = path.indexOf('/');
			String table = i >= 0 ? path.substring(0, i) : path;
			String op = i >= 0 ? path.substring(i + 1) : "";
			// One trailing slash is allowed, so "news/clear/" works like "news/clear".
			if (op.endsWith("/")) op = op.substring(0, op.length() - 1);
			if (!isPlainName(table)) return Boolean.FALSE;
			if ("remove".equals(op)) {
				String id = getCmdParam(url, params, "id");
				if (id == null) return Boolean.FALSE;
				removeFromCache(table, null, id);
				return Boolean.TRUE;
			}
			if ("clear".equals(op)) {
				// A table that does not exist counts as already cleared.
				if (!isTableInited(table)) return Boolean.TRUE;
				if ("YES".equalsIgnoreCase(getCmdParam(url, params, "droptable"))) {
					getDb().execSQL("DROP TABLE IF EXISTS " + sqlTable(table));
					// Forgetting the name makes the next put recreate the table.
					knownTables.remove(table);
				} else
					getDb().delete(sqlTable(table), null, null);
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		} catch (Throwable e) {
			e.printStackTrace();
			return Boolean.FALSE;
		}
	}

	private static String getCmdParam(String url, Map<String, Object> params, String name) {
		// A value in the url wins over the same name in params.
		String v = NetUtil.getUrlParamValue(url, name);
		if (v == null && params != null && params.get(name) != null)
			v = TypeUtil.ObjectToString(params.get(name));
		return v;
	}

	/** Reads miss and writes are skipped for tm ms (tm <= 0: until enableCache). */
	public synchronized void disableCache(long tm) {
		// Example: tm 60000 at time T disables until T + 60000; 0 or a negative tm disables with
		// no end.
		cacheDisabledUntil = tm > 0 ? System.currentTimeMillis() + tm : Long.MAX_VALUE;
	}

	public synchronized void enableCache() {
		cacheDisabledUntil = 0;
	}

	public synchronized boolean isCacheDisabled() {
		// Once the time has passed the cache counts as enabled again without any reset.
		return cacheDisabledUntil > 0 && System.currentTimeMillis() < cacheDisabledUntil;
	}

	public synchronized void close() {
		// The next call reopens the database through getWritableDatabase, and the emptied
		// knownTables forces each table to be looked up again.
		knownTables.clear();
		dbHelper.close();
	}
}
