/*
 * Checks LogService end to end under Robolectric. The tests cover loading the configuration,
 * turning saveLogIn, saveLogOut and saveLogException calls into rows, and querying and
 * acknowledging those rows. They also cover the xiaoyuanXml settings, the reporting hand-off and
 * small helpers. setUp clears LogService's private statics by reflection, so the tests depend on
 * those field names; within a test the order of saveLog calls matters, since earlier calls load
 * the configuration and store the rows that later ones merge into.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.net.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {
	/**
	 * Keys name class, method, direction and argument count: C-m-In-2 holds two rules for a
	 * two-argument C.m call, C-m-Out-1 holds two for its result, and C-n-In-1 holds one; there is
	 * no C-m-In-1.
	 */
	static final String CONFIG = "{\"versionCode\":\"3\","
			+ "\"C-m-In-2\":[{\"k\":\"0|obj|phone|in_log\",\"vli\":\"fn\"},{\"k\":\"1|map|msg|in_log\",\"p\":[\"$.type\"]}],"
			+ "\"C-m-Out-1\":[{\"k\":\"0|jsonobj|body|out_log\",\"p\":[\"$.code\"]},{\"k\":\"0|isN|has_body|out_log\"}],"
			+ "\"C-n-In-1\":[{\"k\":\"0|obj|text|not_phone\",\"vli\":\"!fn\"}]}";

	private File parseDir;
	private Map<String, Object> msg = new HashMap<String, Object>();

	// LogService's statics outlive a test under Robolectric: each test starts from a class that has
	// loaded nothing, with the configuration in the parse folder of its own application.
	@Before
	public void setUp() throws Exception {
		Constant.initContext(RuntimeEnvironment.getApplication());
		parseDir = new File(Constant.getPARSE_PATH());
		write(new File(parseDir, "lsvrdata.idx"), CONFIG);
		setStatic("config", null);
		setStatic("prevInitDataTime", 0L);
		// With versionCode at 15., the configuration's versionCode 3 reads back as 15.3; config
		// null and prevInitDataTime 0 make the first saveLog call load the configuration.
		setStatic("versionCode", "15.");
		setStatic("prevLogTime", 0L);
		setStatic("isBH", false);
		setStatic("context", null);
		setStatic("reportManager", null);
		// These switches are static and shared across tests, so each one starts off here.
		LogService.printlog = false;
		OnlineUpdateCycleConfig.SWICH_CMCC_REPORT = false;
		NetUtil.enhance = false;
		msg.put("type", "bank");
	}

	@Test
	public void configIsCopiedToLsvrAndLoadedOnce() throws Exception {
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		// The first call copies lsvrdata.idx into lsvr; the second must leave versionCode
		// unchanged, as the configuration is already loaded.
		assertTrue(new File(parseDir, "lsvr/lsvrdata.idx").isFile());
		assertEquals("15.3", LogService.versionCode);
		assertEquals(2, LogService.queryProperties("C", "m", "In", 2).length());
		assertNull(LogService.queryProperties("C", "m", "In", 1));
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		assertEquals("15.3", LogService.versionCode);
	}

	@Test
	public void newerLsvrCopyIsReadBeforeTheParseFolderCopy() throws Exception {
		File copy = new File(parseDir, "lsvr/lsvrdata.idx");
		write(copy, CONFIG.replace("\"3\"", "\"4\""));
		// The lsvr copy is a minute newer and carries versionCode 4, so 15.4 shows it is read
		// instead of the parse folder's copy.
		copy.setLastModified(new File(parseDir, "lsvrdata.idx").lastModified() + 60000);
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		assertEquals("15.4", LogService.versionCode);
	}

	@Test
	public void parseFolderCopyIsReadWhenLsvrCannotBe() throws Exception {
		// A plain file named lsvr blocks the subfolder; the configuration must still load from the
		// parse folder and one row be stored.
		write(new File(parseDir, "lsvr"), "not a folder");
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		assertEquals("15.3", LogService.versionCode);
		assertEquals(1, logs().length());
	}

	@Test
	public void missingConfigStoresNothingAndIsRetriedAfterAMinute() throws Exception {
		// With no file nothing loads. Writing the file back does not help the second call, made
		// within the minute; only moving prevInitDataTime back by MINUTE lets the third call load
		// the configuration and store one row.
		new File(parseDir, "lsvrdata.idx").delete();
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		assertNull(LogService.queryProperties("C", "m", "In", 2));
		assertEquals(0, logs().length());
		write(new File(parseDir, "lsvrdata.idx"), CONFIG);
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		assertNull(LogService.queryProperties("C", "m", "In", 2));
		setStatic("prevInitDataTime", System.currentTimeMillis() - LogService.MINUTE);
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		assertEquals(1, logs().length());
	}

	@Test
	public void saveLogInAndOutStoreARowPerLogNameAndMergeRepeats() throws Exception {
		// The two identical bank calls should merge into one row with two ftimes entries. The
		// express call gets its own row and saveLogOut an out_log row, three rows in all, keyed
		// below by msg.type or, without msg, by log_name.
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		msg.put("type", "express");
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		LogService.saveLogOut("h", "C", "m", "{\"code\":\"200\",\"other\":1}");
		JSONArray rows = logs();
		assertEquals(3, rows.length());
		Map<String, JSONObject> byType = new HashMap<String, JSONObject>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject log = new JSONObject(rows.getJSONObject(i).getString("log_json"));
			byType.put(log.has("msg") ? log.getJSONObject("msg").getString("type") : log.getString("log_name"), log);
		}
		assertEquals(2, byType.get("bank").getJSONArray("ftimes").length());
		assertEquals(1, byType.get("express").getJSONArray("ftimes").length());
		JSONObject out = byType.get("out_log");
		// The jsonobj rule with path $.code keeps only code and drops other; the isN rule puts
		// has_body true for this result.
		assertEquals("{\"code\":\"200\"}", out.getJSONObject("body").toString());
		assertTrue(out.getBoolean("has_body"));
		assertEquals("Out", out.getString("read_type"));
	}

	@Test
	public void fnRuleAndItsInversionDropTheLog() throws Exception {
		// The vli fn rule drops the C.m log for 12345, and !fn drops the C.n log for
		// +8613800138000 but keeps the one for hello.
		LogService.saveLogIn("h", "C", "m", "12345", msg);
		LogService.saveLogIn("h", "C", "n", "+8613800138000");
		assertEquals(0, logs().length());
		LogService.saveLogIn("h", "C", "n", "hello");
		assertEquals("not_phone", logs().getJSONObject(0).getString("log_name"));
	}

	@Test
	public void exceptionsAreStoredAsExceptionRows() throws Exception {
		LogService.saveLogException("Parser", "parse", new IllegalStateException());
		// A null args array also yields an exception row, the second one, under class C, and
		// nothing in t_log.
		LogService.saveLogIn("h", "C", "m", (Object[]) null);
		// The message holds a quote and a backslash and the trace is empty, so log_exception must
		// equal toString plus one line separator, which is the text printStackTrace writes for an
		// empty trace.
		NumberFormatException quoted = new NumberFormatException("For input string: \"a\\b\"");
		quoted.setStackTrace(new StackTraceElement[0]);
		LogService.saveLogException("Parser", "parseInt", quoted);
		JSONArray rows = new JSONArray(LogService.queryLogNoWait(LogService.ERROR_LOG, "1", "1"));
		assertEquals(3, rows.length());
		assertEquals(quoted + System.lineSeparator(), rows.getJSONObject(2).getString("log_exception"));
		assertEquals("Parser", rows.getJSONObject(0).getString("cls_name"));
		assertEquals("parse", rows.getJSONObject(0).getString("method_name"));
		assertEquals("C", rows.getJSONObject(1).getString("cls_name"));
		assertEquals(0, logs().length());
	}

	@Test
	public void queryLogWaitsSixHoursAfterAPostAndReturnsAtMostAHundred() throws Exception {
		// Of 101 rows, queryLog returns 100, and type 3 gives an empty string. After postCallback
		// for NORMAL_LOG, queryLog gives an empty string for that type while queryLogNoWait still
		// returns 100. ERROR_LOG, not posted, still gives [] for its empty table.
		for (int i = 0; i < 101; i++) {
			LogService.insert("t_log", null, new JSONObject().put("log_id", i).put("log_json", "{\"n\":" + i + "}"));
		}
		assertEquals(100, new JSONArray(LogService.queryLog(LogService.NORMAL_LOG, "1", "1")).length());
		assertEquals("", LogService.queryLog(3, "1", "1"));
		LogService.postCallback(LogService.NORMAL_LOG, "[]");
		assertEquals("", LogService.queryLog(LogService.NORMAL_LOG, "1", "1"));
		assertEquals(100, new JSONArray(LogService.queryLogNoWait(LogService.NORMAL_LOG, "1", "1")).length());
		assertEquals("[]", LogService.queryLog(LogService.ERROR_LOG, "1", "1"));
	}

	@Test
	public void postCallbacksDeleteTheAcknowledgedRows() throws Exception {
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		LogService.saveLogOut("h", "C", "m", "{}");
		LogService.saveLogException("C", "m", null);
		JSONArray normal = new JSONArray(LogService.queryLogNoWait(LogService.NORMAL_LOG, "1", "1"));
		// Dropping one row from the list sent back leaves exactly that row in t_log.
		normal.remove(1);
		LogService.postCallback(LogService.NORMAL_LOG, normal.toString());
		assertEquals(1, logs().length());
		// isNeedPost turns false for a type right after its callback and stays true for one not
		// yet posted; postCallbackSync acknowledges ERROR_LOG the same way.
		assertFalse(LogService.isNeedPost(LogService.NORMAL_LOG));
		assertTrue(LogService.isNeedPost(LogService.ERROR_LOG));
		LogService.postCallbackSync(LogService.ERROR_LOG, LogService.queryLogNoWait(LogService.ERROR_LOG, "1", "1"), new JSONObject());
		assertEquals("[]", LogService.queryLogNoWait(LogService.ERROR_LOG, "1", "1"));
		assertFalse(LogService.isNeedPost(LogService.ERROR_LOG));
	}

	@Test
	public void directTableAccess() throws Exception {
		// insert and delete take either a JSONObject of column values or a full SQL statement; the
		// value it's, with its apostrophe, goes in and out through the JSON form.
		LogService.insert("t_log", null, new JSONObject().put("log_id", "a").put("log_name", "x"));
		LogService.insert("t_log", "insert into t_log (log_id, log_name) values ('b', 'x')", null);
		LogService.insert("t_log", null, new JSONObject().put("log_id", "it's").put("log_name", "y"));
		JSONObject where = new JSONObject().put("log_name", "x");
		assertEquals("[{\"log_id\":\"a\"},{\"log_id\":\"b\"}]", LogService.query("t_log", null, new String[] { "log_id" }, where, null, null).toString());
		// Rows a and b match log_name x, so grouping gives one row whose count comes back as the
		// string 2, since every cell is read as text.
		assertEquals("[{\"log_name\":\"x\",\"n\":\"2\"}]", LogService.query("t_log", null, new String[] { "log_name", "count(*) n" }, where, "group by log_name", "limit 1").toString());
		LogService.delete("t_log", null, new JSONObject().put("log_id", "it's"));
		LogService.delete("t_log", "delete from t_log where log_id = 'a'", null);
		assertEquals("[{\"log_id\":\"b\"}]", LogService.query("t_log", "select log_id from t_log", null, null, null, null).toString());
		assertEquals("", LogService.getColumns(null));
		assertNull(LogService.query("no_table", null, null, null, null, null));
	}

	@Test
	public void settingsInXiaoyuanXml() {
		LogService.setParamValue(Constant.getContext(), "nor_post_time", "12");
		// An empty value leaves the stored 12 in place, and a null context reads as an empty
		// string; isNeedPost is true with a post time of 12 and false with soon.
		LogService.setParamValue(Constant.getContext(), "nor_post_time", "");
		assertEquals("12", LogService.getParamValue(Constant.getContext(), "nor_post_time"));
		assertEquals("12", Constant.getContext().getSharedPreferences("xiaoyuanXml", 0).getString("nor_post_time", null));
		assertEquals("", LogService.getParamValue(null, "nor_post_time"));
		assertTrue(LogService.isNeedPost(LogService.NORMAL_LOG));
		LogService.setParamValue(Constant.getContext(), "nor_post_time", "soon");
		assertFalse(LogService.isNeedPost(LogService.NORMAL_LOG));
	}

	@Test
	public void reportManagerIsInitedAndReportsOnlyWhenBothSwitchesAreOn() throws Exception {
		// The first call has both switches off and the next two only the report switch, with no
		// logcat line; with enhance on and prevLogTime zeroed, only one of the last two calls
		// logs.
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		OnlineUpdateCycleConfig.SWICH_CMCC_REPORT = true;
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		setStatic("prevLogTime", 0L);
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		assertEquals(0, ShadowLog.getLogsForTag("ReportManager").size());
		NetUtil.enhance = true;
		setStatic("prevLogTime", 0L);
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		LogService.saveLogIn("h", "C", "m", "13800138000", msg);
		assertEquals(1, ShadowLog.getLogsForTag("ReportManager").size());
		assertEquals("reporting for " + RuntimeEnvironment.getApplication().getPackageName(), ShadowLog.getLogsForTag("ReportManager").get(0).msg);
	}

	@Test
	public void debugAndErrorOutputGoToLogcat() {
		// printTestLog writes under tag LogService only while printlog is on, joining id,
		// className, methodName and each args[i] with no separators.
		LogService.printTestLog(true, "h", "C", "m", "a");
		assertEquals(0, ShadowLog.getLogsForTag("LogService").size());
		LogService.printlog = true;
		LogService.printTestLog(true, "h", "C", "m", "a");
		assertEquals("saveLogIn-- id=hclassName=C methodName=margs[0] =a", ShadowLog.getLogsForTag("LogService").get(0).msg);
		Throwable t = new Throwable();
		LogService.e("tag", "boom", t);
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("tag").get(0);
		assertEquals(Log.ERROR, item.type);
		assertEquals("boom", item.msg);
		assertEquals(t, item.throwable);
	}

	@Test
	public void helpersForCallers() throws Exception {
		// The expected hex is the SHA-256 digest of abc; an unknown charset gives null rather than
		// an exception.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", LogService.sha256ToHexString("abc"));
		assertNull(LogService.sha256ToHexString("abc", "no-such-charset"));
		assertTrue(LogService.uniqId("imei").matches("imei\\d+"));
		assertEquals("{\"k\":1}", LogService.toJsonFrom(Collections.<String, Object> singletonMap("k", 1)));
		assertEquals(CONFIG, LogService.readFile(new File(parseDir, "lsvrdata.idx").getPath()));
		assertNull(LogService.readFile(new File(parseDir, "none").getPath()));
		// methodInvoke calls by reflection, so substring(1, 2) of abc gives b, and a missing
		// method gives null.
		assertEquals("b", LogService.methodInvoke(String.class, "abc", "substring", new Class<?>[] { int.class, int.class }, new Object[] { 1, 2 }));
		assertNull(LogService.methodInvoke(String.class, "abc", "noSuchMethod", null, null));
		assertFalse(LogService.isEnhance());
		NetUtil.enhance = true;
		assertTrue(LogService.isEnhance());
		assertNull(LogService.analyseLog("C", "m", "In", new Object[0], null));
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private static JSONArray logs() {
		return LogService.query("t_log", null, null, null, null, null);
	}

	/**
	 * A renamed field makes getDeclaredField throw NoSuchFieldException, failing every test in
	 * setUp.
	 */
	private static void setStatic(String name, Object value) throws Exception {
		Field field = LogService.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
