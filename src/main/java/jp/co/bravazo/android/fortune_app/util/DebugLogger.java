/*
 * Varargs wrappers around android.util.Log that join their arguments into one message, writing
 * "null" for null arguments. Logging happens only when isDebug is true, and since it returns
 * false, every call does nothing.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.util.Log;

public final class DebugLogger {

	private DebugLogger() {}

	public static final void v(final String tag, final Object... messages) {
		if (isDebug()) {
			Log.v(tag, append(messages));
		}
	}

	public static final void i(final String tag, final Object... messages) {
		if (isDebug()) {
			Log.i(tag, append(messages));
		}
	}

	public static final void d(final String tag, final Object... messages) {
		if (isDebug()) {
			Log.d(tag, append(messages));
		}
	}

	public static final void w(final String tag, final Object... messages) {
		if (isDebug()) {
			Log.w(tag, append(messages));
		}
	}

	public static final void e(final String tag, final Object... messages) {
		if (isDebug()) {
			Log.e(tag, append(messages));
		}
	}

	/**
	 * Joins the arguments with no separators; for example, ("url = ", null) becomes "url = null".
	 */
	private static final String append(final Object... messages) {
		final StringBuilder builder = new StringBuilder();
		for (final Object message : messages) {
			if (message == null) {
				builder.append("null");
			} else {
				builder.append(message);
			}
		}
		return builder.toString();
	}

	// ログ出力は無効
	private static final boolean isDebug() {
		return false;
	}
}
