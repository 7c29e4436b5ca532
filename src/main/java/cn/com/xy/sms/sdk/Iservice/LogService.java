/*
 * Records method-call data chosen by a JSON config into local log tables, hands the stored rows
 * out for upload and deletes them once the server confirms them. At class load the config is read
 * from the parse path. saveLogIn and saveLogOut look up the config entry for the class, method,
 * direction and argument count, and analyseLog turns the listed arguments into one JSON record per
 * log name. saveLog(type, logStr) then inserts each record into t_log, or merges it into an
 * existing row with the same hash id. Failures are stored as traces in t_log_exception through
 * saveLogException. isNeedPost, queryLog and postCallback drive the six-hour upload cycle, and
 * each saveLogIn/saveLogOut also runs activeLog, which at most every five minutes initialises and
 * triggers an external report manager by reflection.
 */
package cn.com.xy.sms.sdk.Iservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.dex.DexUtil;
import cn.com.xy.sms.sdk.util.ConversationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogService {
	/**
	 * Starts as "15." and initData appends the config's versionCode once, e.g. "3" gives "15.3";
	 * analyseLog stamps this value into every record as "v".
	 */
	public static String versionCode = "15.";
	/**
	 * When true, saveLog echoes each record through e() and printTestLog writes to logcat.
	 */
	public static boolean printlog = false;
	public final static String KEY_SHA_256 = "SHA-256";

	/**
	 * Cached report switch; initSystemParamBH re-reads it only while it is false, so once it
	 * becomes true it is never read again.
	 */
	private static boolean isBH = false;
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * activeLog throttle: prevLogTime holds the last run, and timeInterval is 5 × 60 × 1000 =
	 * 300000 ms.
	 */
	private static long prevLogTime = 0, timeInterval = 5 * 60 * 1000;

	/**
	 * context and reportManager are cached by initContext and initReportManager; logInit calls
	 * init only while one of them was still null.
	 */
	private static Context context;
	private static Object reportManager;
	private static Method getInstance;

	/**
	 * Time of the last config load attempt; while config is still null, initData retries at most
	 * once per MINUTE.
	 */
	private static long prevInitDataTime = 0;
	private static Class<?> sNetUtilClass = null;
	private static String path = null;
	/**
	 * Parsed log configuration, keyed "className-methodName-In|Out-argCount" (see
	 * queryProperties); it stays null until a read and parse succeed.
	 */
	private static JSONObject config = null;
	static {
		// initClass resolves NetUtil for isEnhance (a null class makes isEnhance return false),
		// and initData tries to load the config before the first save.
		initClass();
		initData();
	}

	private static void initClass() {
		try {
			// On failure the field stays null, and every later isEnhance call returns false.
			sNetUtilClass = Class.forName("cn.com.xy.sms.sdk.net.NetUtil");
		} catch (Throwable e) {
			e("xiaoyuan", "LogService initClass error:" + e, e);
		}
	}

	private static void initData() {
		try {
			if (config == null) { // 没有数据
				long curTime = System.currentTimeMillis();
				// Without this guard, each saveLog call would reread the file while it is missing
				// or unparsable.
				if (curTime - prevInitDataTime < MINUTE) { // 1分钟之内不再查询
					return;
				}
				prevInitDataTime = curTime;

				try {
					// If the update check throws, DexUtil.getClassBymap is tried with the same
					// name; the config is read from disk either way.
					DexUtil.checkUpdate(FILE_NAME_CONFIG, "lsvr");
				} catch (Throwable throwable) {
					DexUtil.getClassBymap(null, FILE_NAME_CONFIG);
				}

				Class<?> constantCls = Class.forName("cn.com.xy.sms.sdk.constant.Constant");
				Method getParse_Path = constantCls.getMethod("getPARSE_PATH");
				path = (String) getParse_Path.invoke(null);
				if (!path.endsWith("/") && !path.endsWith("\\")) {
					path = path + File.separator;
				}
				// The copy in the lsvr subdirectory is tried first; readFile returns null when
				// that file cannot be opened, which sends the lookup to the copy directly under
				// path.
				String configStr = readFile(path + "lsvr" + File.separator + FILE_NAME_CONFIG + FILE_NAME_CONFIG_SUFFIX);
				if (configStr == null) {
					configStr = readFile(path + FILE_NAME_CONFIG + FILE_NAME_CONFIG_SUFFIX);
				}
				// A null or malformed string throws here, so config stays null and the next
				// attempt can come one minute later.
				config = new JSONObject(configStr);
				// Runs only on the one successful load, because config is non-null afterwards.
				versionCode += config.optString("versionCode", "0");
				e("xiaoyuan-logservice", "LogService initData info:" + path, new Throwable());
				e("xiaoyuan-logservice", "LogService initData info:" + configStr, new Throwable());
			}
		} catch (Throwable e) {
			e("xiaoyuan", "LogService initData error:" + e, e);
		}
	}

	public static boolean isEnhance() {
		// Missing class, missing method, a thrown error or a non-Boolean result all end as false.
		Object enhance = methodInvoke(sNetUtilClass, null, "isEnhance", null, null);
		if (enhance instanceof Boolean) {
			return (Boolean) enhance;
		}
		return false;
	}

	/**
	 * Finds only methods declared directly on paramClass, not inherited ones, and forces access. A
	 * null class, an empty name or any reflective failure returns null after logging, so a null
	 * result cannot be told apart from a failure.
	 */
	public static Object methodInvoke(Class<?> paramClass, Object obj, String methodName, Class<?>[] parameterTypes, Object[] params) {
		Object reObj = null;
		try {
			if (paramClass == null) {
				return reObj;
			}
			if (TextUtils.isEmpty(methodName)) {
				return reObj;
			}

			Method declaredMethod = paramClass.getDeclaredMethod(methodName, parameterTypes);
			declaredMethod.setAccessible(true);
			reObj = declaredMethod.invoke(obj, params);
		} catch (Throwable t) {
			e("xiaoyuan", "LogService methodInvoke fail:" + t, t);
			return reObj;
		}
		return reObj;
	}

	private static Class<?> getClazz(final String pathName) {
		Class<?> clazz = null;
		try {
			// If loading throws, the class map is tried next; either path may yield null, which
			// callers check.
			clazz = DexUtil.loadClassWithName(pathName);
		} catch (Throwable e) {
			clazz = DexUtil.getClassBymap(null, pathName);
		}
		return clazz;
	}

	private static void initContext() {
		try {
			// Nothing is resolved until the report switch has been read as true.
			if (isBH) {
				Class<?> clazz = Class.forName("cn.com.xy.sms.sdk.constant.Constant");
				if (clazz == null) {
					e("xiaoyuan", "LogService Static Init", new ClassNotFoundException("cn.com.xy.sms.sdk.constant.Constant Not Found"));
				} else {
					Method getContext = clazz.getMethod("getContext");
					context = (Context) getContext.invoke(null);
				}
			}

		} catch (Throwable e) {
			e("xiaoyuan", "LogService initContext", e);
		}
	}

	private static void initReportManager() {
		try {
			if (isBH) {
				Class<?> clazz = getClazz("com.chinamobile.report.ReportManager");
				if (clazz == null) {
					e("xiaoyuan", "LogService logInit", new ClassNotFoundException("com.chinamobile.report.ReportManager Not Found"));
				} else {
					getInstance = clazz.getDeclaredMethod("getInstance");
					getInstance.setAccessible(true);
					// The singleton is cached, together with the getInstance method, for logInit
					// and logReporting.
					reportManager = getInstance.invoke(clazz);
				}
			}

		} catch (Throwable e) {
			e("xiaoyuan", "LogService initReportManager", e);
		}
	}

	private static void logInit() {
		try {
			if (isBH && isEnhance()) {
				// init is attempted only when something was missing at entry and only after both
				// values are non-null, so once both are cached, init is not called again.
				if (context == null || reportManager == null) {
					if (context == null) {
						initContext();
					}
					if (reportManager == null) {
						initReportManager();
					}
					if (context != null && reportManager != null) {
						// The IInit parameter type is loaded through the report manager's own
						// class loader so that it matches the class in that method's signature;
						// null is passed as the callback.
						Method init = reportManager.getClass().getDeclaredMethod("init", Context.class, reportManager.getClass().getClassLoader().loadClass("com.chinamobile.interfaces.IInit"));
						init.setAccessible(true);
						init.invoke(reportManager, context, null);
					}
				}
			}
		} catch (Throwable e) {
			e("xiaoyuan", "LogService logInit", e);
		}

	}

	private static void logReporting() {
		try {
			if (isBH && isEnhance() && context != null && reportManager != null) {
				// Runs on each throttled pass once context and manager exist; null is passed as
				// the IReport argument.
				Method reporting = reportManager.getClass().getDeclaredMethod("reporting", Context.class, reportManager.getClass().getClassLoader().loadClass("com.chinamobile.interfaces.IReport"));
				reporting.setAccessible(true);
				reporting.invoke(reportManager, context, null);
			}
		} catch (Throwable e) {
			e("xiaoyuan", "LogService logReporting", e);
		}

	}

	private static void activeLog() {
		long curTime = System.currentTimeMillis();
		if (curTime - prevLogTime < timeInterval) {
			return;
		}
		// prevLogTime is updated before the steps, so a pass that fails still waits the full
		// interval.
		prevLogTime = curTime;

		// The switch is read first because logInit and logReporting do nothing while isBH is
		// false, and init must come before reporting because reporting needs context and
		// reportManager.
		initSystemParamBH();

		logInit();

		logReporting();
	}

	private static void initSystemParamBH() {
		try {
			if (!isBH) {
				Class<?> clazz;
				String clazz_name = "cn.com.xy.sms.sdk.Iservice.OnlineUpdateCycleConfig";
				clazz = getClazz(clazz_name);
				if (clazz == null) {
					e("xiaoyuan", "LogService getBH", new ClassNotFoundException(clazz_name + " Not Found"));
				} else {
					// A public static boolean field, read with a null receiver.
					Field field = clazz.getField("SWICH_CMCC_REPORT");
					isBH = field.getBoolean(null);
				}
			}
		} catch (Throwable e) {
			e("xiaoyuan", "LogService getBH", e);
		}
	}

	/**
	 * The type codes choose the table (t_log or t_log_exception) and the preference key
	 * (nor_post_time or err_post_time).
	 */
	public final static int NORMAL_LOG = 1; // 正常日志
	public final static int ERROR_LOG = 2; // 异常日志
	public final static long MINUTE = 60 * 1000;
	public final static long HOUR = 60 * MINUTE;
	public final static long DAY = 24 * HOUR;
	/**
	 * All durations are in milliseconds; MON is taken as 30 days.
	 */
	public final static long MON = DAY * 30;

	/**
	 * Returns true when more than 6 hours have passed since the stored post time, e.g. stored 1000
	 * needs now > 1000 + 21600000. A missing preference or an unknown type counts as 0 and gives
	 * true; an unparsable stored value falls into the catch and gives false.
	 */
	public static boolean isNeedPost(int num) {
		try {
			String lastPostTime = "";
			if (NORMAL_LOG == num) {
				lastPostTime = getParamValue(Constant.getContext(), "nor_post_time");
			} else if (ERROR_LOG == num) {
				lastPostTime = getParamValue(Constant.getContext(), "err_post_time");
			}
			long lastPostTimeLong = 0;

			if (!TextUtils.isEmpty(lastPostTime)) {
				lastPostTimeLong = Long.parseLong(lastPostTime);
			}

			return System.currentTimeMillis() > lastPostTimeLong + 6 * HOUR ? true : false;
		} catch (Throwable e) {
			e("xiaoyuan", "LogService isNeedPost", e);
		}
		return false;
	}

	public static String queryLog(Integer type, String clientProtocolVersion, String version) {
		return queryDataLog(type, clientProtocolVersion, version, true);
	}

	/**
	 * Same as queryLog but skips the six-hour check.
	 */
	public static String queryLogNoWait(Integer type, String clientProtocolVersion, String version) {
		return queryDataLog(type, clientProtocolVersion, version, false);
	}

	/**
	 * @param type
	 *            日志类型
	 * @param clientProtocolVersion
	 * @param versionCode
	 *            app版本号
	 * @param flag
	 *            是否检验时间
	 * @return
	 */
	private static String queryDataLog(Integer type, String clientProtocolVersion, String versionCode, boolean flag) {
		// When flag is false, the time check is skipped; an unknown type or any failure returns
		// "".
		if (!flag || isNeedPost(type)) {
			try {
				if (NORMAL_LOG == type) {
					// At most 100 rows come back; each row's stored log_json text is parsed back
					// into an object, so the result is an array of records, not of table rows.
					JSONArray jsonArray = queryLogs("t_log");
					JSONArray result = new JSONArray();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jb = new JSONObject(jsonArray.getJSONObject(i).optString("log_json"));
						result.put(jb);
					}
					return result.toString();
				} else if (ERROR_LOG == type) {
					JSONArray jsonArray = queryLogs("t_log_exception");
					JSONArray result = new JSONArray();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jb = new JSONObject(jsonArray.getJSONObject(i).optString("log_exception"));
						result.put(jb);
					}
					return result.toString();
				}

			} catch (Exception e) {
				e("xiaoyuan", "LogService queryLog", e);
			}
		}
		return "";
	}

	public static void postCallback(Integer type, String sucessStr) {
		try {
			if (NORMAL_LOG == type) {
				// The post time is written before sucessStr is parsed, so even a malformed
				// acknowledgement restarts the six-hour wait.
				setParamValue(Constant.getContext(), "nor_post_time", System.currentTimeMillis() + "");
				JSONArray sucessIds = new JSONArray(sucessStr);
				for (int i = 0; i < sucessIds.length(); i++) {
					JSONObject json = sucessIds.getJSONObject(i);
					String id = json.optString("id");
					String name = json.optString("log_name");
					// Normal logs are deleted by log_id together with log_name; sqlEscapeString
					// turns both into quoted literals.
					String delSql = "delete from t_log where log_id=" + DatabaseUtils.sqlEscapeString(id) + " and log_name=" + DatabaseUtils.sqlEscapeString(name);
					ConversationManager.deleteLog(null, delSql, null);
				}
			} else if (ERROR_LOG == type) {
				setParamValue(Constant.getContext(), "err_post_time", System.currentTimeMillis() + "");
				JSONArray sucessIds = new JSONArray(sucessStr);

				for (int i = 0; i < sucessIds.length(); i++) {
					JSONObject json = sucessIds.getJSONObject(i);
					String id = json.optString("except_id");
					// Exception rows are matched by except_id alone.
					String delSql = "delete from t_log_exception where except_id=" + DatabaseUtils.sqlEscapeString(id);
					ConversationManager.deleteLog(null, delSql, null);
				}

			}
		} catch (Exception e) {
			e("xiaoyuan", "LogService postCallback", e);
		}
	}

	/**
	 * 同步删除已上报的日志
	 * 
	 * @param type
	 * @param sucessStr
	 * @param sucessRequestBaseInfo
	 */
	public static void postCallbackSync(Integer type, String sucessStr, JSONObject sucessRequestBaseInfo) {
		try {
			if (NORMAL_LOG == type) {
				setParamValue(Constant.getContext(), "nor_post_time", System.currentTimeMillis() + "");
				JSONArray sucessIds = new JSONArray(sucessStr);
				for (int i = 0; i < sucessIds.length(); i++) {
					JSONObject json = sucessIds.getJSONObject(i);
					String id = json.optString("id");
					String name = json.optString("log_name");
					String delSql = "delete from t_log where log_id=" + DatabaseUtils.sqlEscapeString(id) + " and log_name=" + DatabaseUtils.sqlEscapeString(name);
					// Same deletes as postCallback, but executed through exeSQLSyn with
					// sucessRequestBaseInfo passed along.
					ConversationManager.exeSQLSyn(delSql, sucessRequestBaseInfo);
				}
			} else if (ERROR_LOG == type) {
				setParamValue(Constant.getContext(), "err_post_time", System.currentTimeMillis() + "");
				JSONArray sucessIds = new JSONArray(sucessStr);

				for (int i = 0; i < sucessIds.length(); i++) {
					JSONObject json = sucessIds.getJSONObject(i);
					String id = json.optString("except_id");
					String delSql = "delete from t_log_exception where except_id=" + DatabaseUtils.sqlEscapeString(id);
					ConversationManager.exeSQLSyn(delSql, sucessRequestBaseInfo);
				}

			}
		} catch (Exception e) {
			e("xiaoyuan", "LogService postCallback", e);
		}
	}

	public static void insert(String tableName, String sql, JSONObject values) {
		try {
			if (!TextUtils.isEmpty(sql)) {
				// A non-empty sql runs as given, and tableName and values are ignored.
				ConversationManager.execSQL(sql);
			} else {
				// Every key of values becomes a string column; a null values object throws, and
				// the failure is stored through saveLogException.
				ContentValues cv = new ContentValues();
				Iterator it = values.keys();
				while (it.hasNext()) {
					String keystr = it.next().toString();
					String valuestr = values.optString(keystr);
					cv.put(keystr, valuestr);
				}
				ConversationManager.insert(tableName, cv);
			}

		} catch (Throwable e) {
			saveLogException("LogService", "insert", e);
		}
	}

	/**
	 * @param tableName
	 * @param sql
	 * @param whereArgs
	 */
	public static void delete(String tableName, String sql, JSONObject whereArgs) {
		try {
			if (!TextUtils.isEmpty(sql)) {
				ConversationManager.execSQL(sql);
			} else {
				StringBuffer sbSql = new StringBuffer();
				String where = getWhereArgs(whereArgs);
				sbSql.append("delete from " + tableName);
				// An empty or null whereArgs leaves no where clause, so every row of the table is
				// deleted.
				if (!TextUtils.isEmpty(where)) {
					sbSql.append(" where " + where);
				}
				ConversationManager.execSQL(sbSql.toString());
			}

		} catch (Throwable e) {
			saveLogException("LogService", "delete", e);
		}

	}

	public static JSONArray query(String tableName, String sql, String[] columns, JSONObject whereArgs, String groupBy, String limit) {
		try {

			// Returns the rows, or null on failure.
			JSONArray result = null;
			if (!TextUtils.isEmpty(sql)) {
				result = ConversationManager.rawQueryJSONArray(sql);
			} else {
				StringBuffer sb = new StringBuffer();
				// groupBy and limit are appended verbatim after a space, so they must carry their
				// own keywords, e.g. "limit 10".
				String group = TextUtils.isEmpty(groupBy) ? "" : " " + groupBy;
				String limitStr = TextUtils.isEmpty(limit) ? "" : " " + limit;
				String where = getWhereArgs(whereArgs);
				if (!TextUtils.isEmpty(where)) {
					where = " where " + getWhereArgs(whereArgs);
				} else {
					where = " ";
				}
				
				if(columns == null){
					sb.append("select * from " + tableName + where + group + limitStr);
				} else {
				
					// getColumns supplies "select a,b from", giving e.g. "select a,b from t where
					// x = 'y' limit 10".
					sb.append(getColumns(columns) + " " + tableName + where + group + limitStr);
				}
				result = ConversationManager.rawQueryJSONArray(sb.toString());
			}

			return result;

		} catch (Throwable e) {
			saveLogException("LogService", "query", e);
		}
		return null;

	}

	public static String getColumns(String[] columns) {
		String columnsStr = "";
		try {
			StringBuffer sbcolumns = new StringBuffer();
			sbcolumns.append("select ");
			for (int i = 0; i < columns.length; i++) {
				sbcolumns.append(columns[i] + ",");
			}
			// Removes the trailing comma, e.g. ["a","b"] gives "select a,b from".
			sbcolumns.deleteCharAt(sbcolumns.length() - 1);
			sbcolumns.append(" from");
			columnsStr = sbcolumns.toString();
		} catch (Throwable e) {
			saveLogException("LogService", "getColumns", e);
		}
		return columnsStr;
	}

	/**
	 * 组装where 语句，只支持and 逻辑
	 * 
	 * @param whereArgs
	 * @return
	 */
	public static String getWhereArgs(JSONObject whereArgs) {
		String where = "";
		try {
			if (whereArgs != null && whereArgs.length() > 0) {
				StringBuffer sbWhere = new StringBuffer();
				Iterator it = whereArgs.keys();
				while (it.hasNext()) {
					String keystr = it.next().toString();
					String valuestr = whereArgs.optString(keystr);
					// For {"a":"1","b":"x"} this builds " and a = '1' and b = 'x'"; cutting after
					// the first "and" leaves " a = '1' and b = 'x'". Clause order follows the
					// JSONObject key iteration.
					sbWhere.append(" and " + keystr + " = " + DatabaseUtils.sqlEscapeString(valuestr));
				}
				where = sbWhere.toString();
				where = where.substring(where.indexOf("and") + 3);
			}
		} catch (Throwable e) {
			saveLogException("LogService", "getWhereArgs", e);
		}
		return where;
	}

	public static void saveLogIn(String head, String className, String methodName, Object... objArgs) {
		// "In" or "Out" becomes part of the config key, so entry and exit can log different
		// arguments.
		saveLog(head, className, methodName, "In", objArgs);
	}

	public static void saveLogOut(String head, String className, String methodName, Object... objArgs) {
		saveLog(head, className, methodName, "Out", objArgs);
	}

	private static void saveLog(String head, String className, String methodName, String type, Object... objArgs) {
		try {
			initData();
			// The argument count completes the key, e.g. class "A", method "b", two arguments
			// gives "A-b-In-2".
			JSONArray properties = queryProperties(className, methodName, type, objArgs.length);
			Map<String, JSONObject> mapLog = null;
			try {
				mapLog = analyseLog(className, methodName, type, objArgs, properties);
				if (mapLog != null) {
					for (Map.Entry<String, JSONObject> entry : mapLog.entrySet()) {
						// Each log name produces one row.
						saveLog("log", entry.getValue().toString());
					}
				}
			} catch (Exception e) {
				String logStr = buildExceptionMsg(className, methodName, getStackTrace(e));
				// An analysis failure is stored as an exception record, and activeLog still runs
				// afterwards.
				saveLog("exception", logStr);
			}
			activeLog();
		} catch (Exception e) {
			try {
				String logStr = buildExceptionMsg(className, methodName, getStackTrace(e));
				saveLog("exception", logStr);
			} catch (Throwable throwable) {
				saveLogException("LogService", "saveLog", throwable);
			}
		}
	}

	/**
	 * 外部直接调用的,专门写入exception数据
	 * 
	 * @param className
	 * @param methodName
	 * @param throwable
	 */
	public static void saveLogException(String className, String methodName, Throwable throwable) {
		try {
			String logStr = null;
			if (throwable != null) {
				// A null throwable is stored with a fixed message. saveLog(String, String) never
				// calls back here, so there is no recursion.
				logStr = buildExceptionMsg(className, methodName, getStackTrace(throwable));
			} else {
				logStr = buildExceptionMsg(className, methodName, "Throwable is null,unknow error");
			}
			// Every failure is swallowed, so callers never see an error from exception logging.
			saveLog("exception", logStr);
		} catch (Throwable e) {
		}

	}

	/**
	 * 解析日志
	 * 
	 * @param className
	 * @param methodName
	 * @param type
	 * @param objArgs
	 * @param properties
	 * @return
	 */
	public static Map<String, JSONObject> analyseLog(String className, String methodName, String type, Object[] objArgs, JSONArray properties) {
		Map<String, JSONObject> logMap = new HashMap<String, JSONObject>();

		// With no config entry (null properties), the result is null and nothing is saved.
		if (properties == null) {
			logMap = null;
		} else {
			try {
				for (int idx = 0; idx < properties.length(); idx++) {
					JSONObject inxCfg = properties.optJSONObject(idx);
					// k has four '|'-separated fields: argument index, read type, read key and log
					// name; vli holds an optional rule, negated by a leading '!', and p holds
					// paths.
					String[] ks = inxCfg.optString("k").split("\\|");// 向量下标|READ_TYPE|READ_KEY|日志名称
					// Entries whose k does not split into exactly four parts are skipped.
					if (ks.length != 4) {
						continue;
					}
					String targetLogName = ks[3];
					// Entries that share a log name fill the same object, so several arguments can
					// end up in one record.
					JSONObject target = logMap.get(targetLogName);
					if(target == null){
						target = new JSONObject();
						target.put("cls_name", className);
						target.put("method_name", methodName);
						target.put("log_name", targetLogName);
						target.put("read_type", type);
						target.put("v", versionCode);
						logMap.put(targetLogName, target);
					}

					// A non-numeric or out-of-range index throws and is rethrown below as a
					// RuntimeException.
					Object obj = objArgs[Integer.parseInt(ks[0])];// 获取向量对象
					String vli = inxCfg.optString("vli");// 校验规则
					boolean reversal = false;
					if (vli != null && vli.length() != 0) {
						reversal = "!".equals(vli.substring(0, 1));
						if (reversal) {
							vli = vli.substring(1);
						}
					}

					String rDKey = ks[2];
					String rdKeyType = ks[1];
					if ("obj".equalsIgnoreCase(rdKeyType)) {
						// Any failed rule makes the whole call return null, so no record is saved
						// for that call.
						if (!vli(vli, reversal, obj)) {
							return null;
						}
						target.put(rDKey, obj);
					} else if ("map".equalsIgnoreCase(rdKeyType)) {
						JSONArray paths = inxCfg.optJSONArray("p");// 获取path
						if(paths.length() == 1 && "$".equals(paths.optString(0))){
							// A single "$" path stores the whole map under the key as JSON text
							// from toJsonFrom, not as a nested object.
							target.put(rDKey, toJsonFrom((Map) obj));
						} else {
							JSONObject task = target.optJSONObject(rDKey);
							if(task == null){
								task = new JSONObject();
								target.put(rDKey, task);
							}
							for (int pIdx = 0; pIdx < paths.length(); pIdx++) {
								String path = paths.optString(pIdx);
								// Keeps only what follows the first '.', e.g. "$.body" gives
								// "body"; a path without a dot is used whole.
								path = path.substring((path.indexOf(".") + 1));

								Object value = ((Map) obj).get(path);
								if (!vli(vli, reversal, value)) {
									return null;
								}
								// A missing map entry is stored as "", so the key still appears;
								// the rule saw null and passed it.
								if(value == null)
									value = "";
								task.put(path, value);
							}
						}
					} else if ("jsonobj".equalsIgnoreCase(rdKeyType)) {
						// The argument's toString must be JSON object text; with "$", the parsed
						// object itself is stored.
						JSONObject jo = new JSONObject(obj.toString());
						JSONArray paths = inxCfg.optJSONArray("p");// 获取path
						if(paths.length() == 1 && "$".equals(paths.optString(0))){
							target.put(rDKey, jo);
						} else {
							JSONObject task = target.optJSONObject(rDKey);
							if(task == null){
								task = new JSONObject();
								target.put(rDKey, task);
							}
							for (int pIdx = 0; pIdx < paths.length(); pIdx++) {
								String path = paths.optString(pIdx);
								path = path.substring(path.indexOf(".") + 1);

								// optString gives "" for an absent key, so the rule sees "" rather
								// than null.
								String value = jo.optString(path);
								if (!vli(vli, reversal, value)) {
									return null;
								}
								task.put(path, value);
							}
						}
					} else if ("isN".equalsIgnoreCase(rdKeyType)) {// 是否有值
						// A non-String argument throws ClassCastException here. true is stored
						// only for a non-empty string.
						obj = (String) obj;
						boolean needp = !(obj == null || "".equals(obj));
						target.put(rDKey, needp);
					}
				}

				for (Map.Entry<String, JSONObject> entry : logMap.entrySet()) {
					// The id is the SHA-256 of the record before id and ftimes are added, so two
					// calls that capture identical values get the same id, which saveLog uses to
					// merge them.
					String uniqid = sha256ToHexString(entry.getValue().toString());
					entry.getValue().put("id", uniqid);	
					JSONArray ftimes = new JSONArray();
					// ftimes starts with the current time; later duplicates append their own time
					// to it.
					ftimes.put(sdf.format(new Date()));
					entry.getValue().put("ftimes", ftimes);
				}
				
				
			} catch (Throwable e) {
				e("xiaoyuan", "LogService analyseLog error:" + e.getMessage(), e);
				// Rethrown so that saveLog stores the failure as an exception record.
				throw new RuntimeException(e);
			}
		}
		return logMap;
	}

	private static Pattern pFN = Pattern.compile("^(\\+86|0086)?(?:12583[123])?1[34578]\\d{9}$");

	private static boolean vli(String vli, boolean reversal, Object value) {
		// An empty rule or a null value passes, and any rule other than "fn" passes too.
		if (vli == null || vli.length() == 0 || value == null)
			return true;

		if ("fn".equals(vli)) {
			// The value must be a String, otherwise a ClassCastException reaches analyseLog; the
			// whole string must match pFN.
			boolean bfn = pFN.matcher((String) value).matches();
			return reversal ? !bfn : bfn;
		}

		return true;
	}

	public static String uniqId(String imei) {
		String ret = null;
		if (imei == null || "".equals(imei.trim())) {
			// nanoTime and a random number from 0 to 999999999 are joined as decimal digits with
			// no separator, e.g. 123 and 45 give "12345"; a non-blank imei is put in front.
			ret = System.nanoTime() + String.valueOf(new Random().nextInt(1000000000));
		} else {
			ret = imei + System.nanoTime() + String.valueOf(new Random().nextInt(1000000000));
		}
		return ret;
	}

	public static String toJsonFrom(Map<String, Object> objMap) throws Exception {
		JSONObject jb = new JSONObject();
		try {
			for (Map.Entry<String, Object> entry : objMap.entrySet()) {
				// If put fails, the error is stored through saveLogException and the partial
				// object's text is still returned.
				jb.put(entry.getKey(), entry.getValue());
			}
		} catch (Throwable throwable) {
			saveLogException("LogService", "toJsonFrom", throwable);
		}

		return jb.toString();
	}

	/**
	 * The config file is FILE_NAME_CONFIG plus FILE_NAME_CONFIG_SUFFIX, located under path or
	 * under path/lsvr/.
	 */
	private static final String FILE_NAME_CONFIG = "lsvrdata";// 配置文件名称
	private static final String FILE_NAME_CONFIG_SUFFIX = ".idx";// 配置文件名称
																	// 后缀
	private static final String encoding = "UTF-8";

	/**
	 * 读取日志配置
	 * 
	 * @return
	 * @throws Exception
	 */
	public static JSONArray queryProperties(String className, String methodName, String type, Integer size) throws Exception {
		if (config == null) {
			return null;
		}
		// A missing key gives null, which makes analyseLog return null.
		return config.optJSONArray(className + "-" + methodName + "-" + type + "-" + size.toString());
	}

	/**
	 * 查询记录的日志
	 * 
	 * @return
	 */
	public static JSONArray queryLogs(String tableName) {
		// At most 100 rows per call, with no ordering given.
		return ConversationManager.queryLog(tableName, null, null, null, null, "limit 100");
	}

	/**
	 * 保存日志
	 * 
	 * @param type
	 * @param logStr
	 */
	public static void saveLog(String type, String logStr) {
		try {

			// logStr must be JSON object text; any failure in this method, including a parse
			// error, is swallowed with no trace.
			if (printlog) {
				e(type, logStr, null);
			}

			String tableName = null;
			JSONObject jb = new JSONObject(logStr);
			ContentValues content = new ContentValues();

			if ("log".equals(type)) {
				content.put("log_id", jb.optString("id"));
				content.put("date_time", jb.optJSONArray("ftimes").optString(0));
				content.put("cls_name", jb.optString("cls_name"));
				content.put("method_name", jb.optString("method_name"));
				content.put("log_name", jb.optString("log_name"));
				content.put("log_json", logStr);
				tableName = "t_log";
			} else if ("exception".equals(type)) {
				content.put("except_id", jb.optString("except_id"));
				content.put("date_time", jb.optString("date_time"));
				content.put("cls_name", jb.optString("cls_name"));
				content.put("log_name", "exception");
				content.put("method_name", jb.optString("method_name"));
				content.put("log_exception", logStr);
				tableName = "t_log_exception";
			}

			if (tableName != null) {
				if ("log".equals(type)) {
					// Records are deduplicated by log_id: when no row exists the record is
					// inserted, otherwise the new time is appended to the stored ftimes and only
					// log_json is updated, e.g. saving the same record twice gives ftimes
					// ["t1","t2"].
					JSONArray rs = ConversationManager.rawQueryJSONArray(" select log_id, log_json from " + tableName + " where log_id = " + DatabaseUtils.sqlEscapeString(jb.optString("id")) + " limit 1");
					if (rs == null || rs.length() == 0) {
						ConversationManager.insert(tableName, content);
					} else {
						String oj = rs.optJSONObject(0).optString("log_json");
						JSONObject etfj = new JSONObject(oj);
						JSONArray ft = etfj.optJSONArray("ftimes");
						// A stored row without ftimes is rewritten unchanged.
						if (ft != null) {
							ft.put(jb.optJSONArray("ftimes").optString(0));
							etfj.put("ftimes", ft);
						}
						ContentValues con = new ContentValues();
						con.put("log_json", etfj.toString());
						String whereCause = "log_id = ?";
						String[] whereArgs = new String[] { jb.optString("id") };
						ConversationManager.update(tableName, con, whereCause, whereArgs);
					}
				} else {
					// Exception rows are always inserted, and each call gets a fresh except_id
					// from uniqId.
					ConversationManager.insert(tableName, content);
				}
			}
		} catch (Exception e) {


		}
	}

	public static String buildExceptionMsg(String className, String methodName, String exception) {
		StringBuffer sub = new StringBuffer();
		try {
			sub.append("{");
			// The JSON is built by hand with the fields saveLog's exception branch reads. An empty
			// className or methodName is left out, so that column becomes "".
			sub.append("\"except_id\":").append("\"").append(uniqId("")).append("\"").append(",");
			sub.append("\"date_time\":").append("\"").append(sdf.format(new Date())).append("\"").append(",");

			if (className != null && !"".equals(className)) {
				sub.append("\"cls_name\":").append("\"").append(className).append("\"").append(",");
			}
			if (methodName != null && !"".equals(methodName)) {
				sub.append("\"method_name\":").append("\"").append(methodName).append("\"").append(",");
			}
			sub.append("\"log_name\":").append("\"").append("Exception").append("\"").append(",");
			// JSONObject.quote escapes the quotes and newlines of the stack trace.
			sub.append("\"log_exception\":").append(JSONObject.quote(exception));
			sub.append("}");
		} catch (Throwable e) {
		}
		return sub.toString();
	}

	private static String getStackTrace(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			throwable.printStackTrace(pw);
			String str = sw.toString();
			// A trace longer than 2048 characters is replaced entirely by fixed text rather than
			// shortened.
			if (str.length() > 2048) {
				return "stack info too long";
			}
			return str;
		} finally {
			pw.close();
		}
	}

	/**
	 * 测试 输出日志
	 * 
	 * @param isIn
	 * @param head
	 * @param className
	 * @param methodName
	 * @param objArgs
	 */
	public static void printTestLog(boolean isIn, String head, String className, String methodName, Object... objArgs) {
		try {
			// Runs only when printlog is set; the arguments are appended with no separator between
			// them.
			if (printlog) {
				StringBuffer logBuffer = new StringBuffer();
				// 打logIN日志
				if (isIn) {
					logBuffer.append("saveLogIn--");
				} else {
					logBuffer.append("saveLogOut--");
				}
				logBuffer.append(" id=" + head + "className=" + className + " methodName=" + methodName);

				if (objArgs != null && objArgs.length > 0) {
					for (int Objsize = 0; Objsize < objArgs.length; Objsize++) {
						logBuffer.append(("args[" + Objsize + "] =" + objArgs[Objsize]));
					}
				}
				Log.i("LogService", logBuffer.toString());
			}
		} catch (Throwable e) {
			saveLogException("LogService", "printTestLog", e);
		}
	}

	/**
	 * 读取 sharedPreferences
	 * 
	 * @return String
	 */
	public static String getParamValue(Context context, String paramName) {
		String result = "";
		try {
			if (context == null || TextUtils.isEmpty(paramName)) {
				return result;
			}
			// Uses the same private "xiaoyuanXml" file as setParamValue; on a null context, an
			// empty name or an error, the result is "".
			SharedPreferences settings = context.getSharedPreferences("xiaoyuanXml", Context.MODE_PRIVATE);
			result = settings.getString(paramName, "");
		} catch (Throwable e) {
			e("xiaoyuan", "LogService getParamValue", e);
		}
		return result;
	}

	/**
	 * 把配置写到 sharedPreferences
	 */
	public static void setParamValue(Context context, String paramName, String parameterValue) {
		if (context == null || TextUtils.isEmpty(paramName)) {
			return;
		}
		// Empty values are not written, so a stored key cannot be cleared through this method.
		if (TextUtils.isEmpty(parameterValue)) {
			return;
		}
		SharedPreferences.Editor editor = null;
		try {
			SharedPreferences settings = context.getSharedPreferences("xiaoyuanXml", Context.MODE_PRIVATE);
			editor = settings.edit();
			editor.putString(paramName, parameterValue);

		} catch (Throwable e) {
			e("xiaoyuan", "LogService setParamValue", e);
		}
		finally
		{
			if (editor != null)
			{
				try
				{
					// commit runs whenever an editor was obtained, even if putString failed, and
					// writes synchronously.
					editor.commit();
				}
				catch (Throwable e)
				{
					e("xiaoyuan", "LogService setParamValue", e);
				}
			}
		}
	}

	public static void e(String n, String logStr, Throwable throwable) {
		try {
			// LogManager.e is looked up by reflection on every call, and any failure, including a
			// missing class, is dropped, so logging never throws into callers.
			Class<?> cls = Class.forName("cn.com.xy.sms.sdk.log.LogManager");
			Method me = cls.getMethod("e", String.class, String.class, Throwable.class);
			if (me != null) {
				me.invoke(cls, n, logStr, throwable);
			}
		} catch (Throwable e) {
		}
	}

	public static String readFile(String filePath) {
		FileInputStream fip = null;
		try {
			File file = new File(filePath);
			Long filelength = file.length();

			// The length is cast to int, the file is read into the buffer once and decoded as
			// UTF-8; a missing file makes the open throw, which gives null.
			byte[] filecontent = new byte[filelength.intValue()];
			fip = new FileInputStream(file);
			fip.read(filecontent);
			return new String(filecontent, encoding);
		} catch (Throwable e) {
			e("xiaoyuan", "LogService readFile", e);
		} finally {
			if (fip != null) {
				try {
					fip.close();
					fip = null;
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	// ----------------------sha256------------------------------------------

	public static String sha256ToHexString(String src) {
		return sha256ToHexString(src, encoding);
	}

	public static String sha256ToHexString(String src, String charsetName) {
		try {
			// Returns 64 lowercase hex characters, or null if encoding or hashing fails.
			return toHexString(encryptSHA256(src.getBytes(charsetName)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private final static char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// High nibble first, then low, e.g. byte 0xA5 gives "a5"; the mask keeps negative
			// bytes from sign-extending.
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	private static byte[] encryptSHA256(byte[] data) throws Exception {

		MessageDigest sha = MessageDigest.getInstance(LogService.KEY_SHA_256);
		sha.update(data);
		return sha.digest();
	}

}
