/*
 * Runs SQL against one SQLite database with two log tables, t_log and t_log_exception, and turns
 * query results into JSON arrays. Every public method goes through getDB, which builds the open
 * helper from Constant's current Context, so Constant.initContext must come first.
 */
package cn.com.xy.sms.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.com.xy.sms.sdk.constant.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's SQLite store of the method-call and exception logs, opened through Constant's Context.
 */
public class ConversationManager {
	private static final String DB_NAME = "xiaoyuan_log.db";
	private static final int DB_VERSION = 1;
	private static final String[] CREATE_TABLES = {
			"create table if not exists t_log (log_id TEXT, date_time TEXT, cls_name TEXT, method_name TEXT, log_name TEXT, log_json TEXT)",
			"create table if not exists t_log_exception (except_id TEXT, date_time TEXT, cls_name TEXT, log_name TEXT, method_name TEXT, log_exception TEXT)" };

	private static Context dbContext;
	private static SQLiteOpenHelper dbHelper;

	private static synchronized SQLiteDatabase getDB() {
		Context context = Constant.getContext();
		// The Contexts are compared by reference, so a different Context, as after a later
		// initContext, gets a new helper on that Context's database.
		if (dbHelper == null || dbContext != context) {
			dbContext = context;
			dbHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// Runs only when the database file is first created.
					for (String sql : CREATE_TABLES) {
						db.execSQL(sql);
					}
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		// The helper keeps the opened database, so later calls reuse it; the first call creates
		// the file and runs onCreate.
		return dbHelper.getWritableDatabase();
	}

	public static void execSQL(String sql) {
		getDB().execSQL(sql);
	}

	public static void insert(String tableName, ContentValues values) {
		getDB().insert(tableName, null, values);
	}

	public static void update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
		getDB().update(tableName, values, whereClause, whereArgs);
	}

	/**
	 * Each row becomes a JSONObject keyed by column name.
	 */
	public static JSONArray rawQueryJSONArray(String sql) throws JSONException {
		return toJSONArray(getDB().rawQuery(sql, null));
	}

	/**
	 * groupBy and limit carry their own keywords, e.g. "limit 100".
	 */
	public static JSONArray queryLog(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String limit) {
		StringBuilder sql = new StringBuilder("select ");
		// Example: columns {log_id}, selection log_name = ? and limit "limit 1" give select log_id
		// from t_log where log_name = ? limit 1; null columns select *.
		sql.append(columns == null ? "*" : TextUtils.join(",", columns)).append(" from ").append(tableName);
		if (!TextUtils.isEmpty(selection)) {
			sql.append(" where ").append(selection);
		}
		if (!TextUtils.isEmpty(groupBy)) {
			sql.append(" ").append(groupBy);
		}
		if (!TextUtils.isEmpty(limit)) {
			sql.append(" ").append(limit);
		}
		try {
			return toJSONArray(getDB().rawQuery(sql.toString(), selectionArgs));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/**
	 * Runs the given delete statement before it returns.
	 */
	public static void deleteLog(String tableName, String sql, String[] whereArgs) {
		// A null whereArgs takes the one-argument execSQL, since the two-argument form rejects a
		// null array.
		if (whereArgs == null) {
			getDB().execSQL(sql);
		} else {
			getDB().execSQL(sql, whereArgs);
		}
	}

	public static void exeSQLSyn(String sql, JSONObject requestBaseInfo) {
		getDB().execSQL(sql);
	}

	private static JSONArray toJSONArray(Cursor cursor) throws JSONException {
		JSONArray rows = new JSONArray();
		try {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Every cell is read as text; a null cell makes put remove the key, so that
					// column is missing from the row.
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				rows.put(row);
			}
		} finally {
			// The cursor is closed even when a put throws.
			cursor.close();
		}
		return rows;
	}
}
