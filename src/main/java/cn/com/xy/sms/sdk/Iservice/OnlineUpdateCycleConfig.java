/*
 * Holds one public static switch that callers and tests set directly.
 */
package cn.com.xy.sms.sdk.Iservice;

public class OnlineUpdateCycleConfig {
	// Hand-off to the carrier's reporting SDK, off until the app or the online configuration turns it on.
	public static boolean SWICH_CMCC_REPORT = false;
}
