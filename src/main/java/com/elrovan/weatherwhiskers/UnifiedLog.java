package com.elrovan.weatherwhiskers;

import android.content.Context;

import com.telvaren.android.unifiedlogging.MMUnifiedLogging;

import java.util.Map;

/**
 * Thin wrapper the screens use to send events through the application's MMUnifiedLogging.
 */
public class UnifiedLog {

	private MMUnifiedLogging unifiedLogging;

	public UnifiedLog(MMUnifiedLogging unifiedLogging) {
		this.unifiedLogging = unifiedLogging;
	}

	public void logEvent(Context context, String eventName, Map<String, String> params) {
		unifiedLogging.logEvent(context, eventName, params);
	}
}
