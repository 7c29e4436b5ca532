/*
 * Passes the message and throwable straight to logcat at error level.
 */
package cn.com.xy.sms.sdk.log;

import android.util.Log;

public class LogManager {
	public static void e(String tag, String msg, Throwable throwable) {
		Log.e(tag, msg, throwable);
	}
}
