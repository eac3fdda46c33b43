package com.norlador.microhealth.common;

import android.util.Log;

/**
 * Writes to logcat under the given tag; a logger built with enabled false writes nothing.
 */
public class Logger {
	private final String tag;
	private final boolean enabled;

	public Logger(String tag, boolean enabled) {
		this.tag = tag;
		this.enabled = enabled;
	}

	public void d(String msg) {
		if (enabled) Log.d(tag, String.valueOf(msg));
	}

	public void i(String msg) {
		if (enabled) Log.i(tag, String.valueOf(msg));
	}

	public void w(String msg) {
		if (enabled) Log.w(tag, String.valueOf(msg));
	}

	public void e(String msg) {
		if (enabled) Log.e(tag, String.valueOf(msg));
	}
}
