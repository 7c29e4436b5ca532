/*
 * Holds the enhance switch, which callers set directly and isEnhance reads.
 */
package cn.com.xy.sms.sdk.net;

public class NetUtil {
	// The SDK's enhance switch, off until the integrating app turns it on.
	public static boolean enhance = false;

	public static boolean isEnhance() {
		return enhance;
	}
}
