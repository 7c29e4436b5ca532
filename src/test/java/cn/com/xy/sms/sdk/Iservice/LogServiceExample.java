/*
 * Walks through an app's set-up and one round of SDK logging under Robolectric. It hands over the
 * Context, writes the log configuration into the parse folder's lsvr subfolder and turns on both
 * reporting switches. It then logs three calls and an exception, and prints the stored logs before
 * and after acknowledging the normal ones. Nothing is asserted; results go to standard out.
 */
package cn.com.xy.sms.sdk.Iservice;

import android.app.Application;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.net.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The integrating app's part, run with: mvn -B test -Dtest=LogServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class LogServiceExample {
	/**
	 * The key names class, method, direction and argument count, matching the two-argument
	 * saveLogIn calls below on SmsParser.parse.
	 */
	static final String CONFIG = "{\"versionCode\":\"3\",\"SmsParser-parse-In-2\":["
			+ "{\"k\":\"0|obj|phone|parse_in\",\"vli\":\"fn\"},"
			+ "{\"k\":\"1|map|msg|parse_in\",\"p\":[\"$.type\",\"$.len\"]}]}";

	@Test
	public void run() throws Exception {
		// The app hands the SDK its Context and puts the log configuration into the parse folder.
		Application app = RuntimeEnvironment.getApplication();
		Constant.initContext(app);
		File dir = new File(Constant.getPARSE_PATH(), "lsvr");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "lsvrdata.idx"));
		out.write(CONFIG.getBytes("UTF-8"));
		out.close();
		OnlineUpdateCycleConfig.SWICH_CMCC_REPORT = true;
		NetUtil.enhance = true;

		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put("type", "bank");
		msg.put("len", 70);
		LogService.saveLogIn("head", "SmsParser", "parse", "13800138000", msg);
		// The identical repeat is expected to merge into the first row, while the express message
		// gets a row of its own.
		LogService.saveLogIn("head", "SmsParser", "parse", "13800138000", msg);
		msg.put("type", "express");
		LogService.saveLogIn("head", "SmsParser", "parse", "13800138000", msg);
		LogService.saveLogException("SmsParser", "parse", new IllegalStateException("no template"));

		String logs = LogService.queryLogNoWait(LogService.NORMAL_LOG, "1", "1");
		System.out.println("normal logs: " + logs);
		System.out.println("exception logs: " + LogService.queryLogNoWait(LogService.ERROR_LOG, "1", "1"));
		// Acknowledging the rows just queried should leave the next normal query empty.
		LogService.postCallback(LogService.NORMAL_LOG, logs);
		System.out.println("normal logs after postCallback: " + LogService.queryLogNoWait(LogService.NORMAL_LOG, "1", "1"));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReportManager")) {
			System.out.println("logcat " + item.tag + ": " + item.msg);
		}
	}
}
