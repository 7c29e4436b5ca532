// Stand-in for China Mobile's reporting SDK (outside code, served by no registry): only what LogService
// calls. It keeps the Context that init gives it and, once initialised, writes one logcat line a report.
package com.chinamobile.report;

import android.content.Context;
import android.util.Log;

import com.chinamobile.interfaces.IInit;
import com.chinamobile.interfaces.IReport;

public class ReportManager {
	private static final ReportManager instance = new ReportManager();

	private Context context;

	private ReportManager() {
	}

	public static ReportManager getInstance() {
		return instance;
	}

	public void init(Context context, IInit callback) {
		this.context = context;
	}

	public void reporting(Context context, IReport callback) {
		if (this.context != null) {
			Log.i("ReportManager", "reporting for " + context.getPackageName());
		}
	}
}
