/*
 * Keeps the application Context in a static for SDK code and derives the parse folder from it;
 * initContext must run before either getter.
 */
package cn.com.xy.sms.sdk.constant;

import android.content.Context;

import java.io.File;

public class Constant {
	private static Context context;

	/**
	 * The integrating app hands its Context over once, before it calls the SDK.
	 */
	public static void initContext(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * The SDK's parse folder under the app's files folder, with a trailing separator.
	 */
	public static String getPARSE_PATH() {
		// Before initContext, context is null and this throws.
		return context.getFilesDir() + File.separator + "parse" + File.separator;
	}
}
