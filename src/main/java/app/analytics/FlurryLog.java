/*
 * Filters log messages by priority and writes them to Android logcat in chunks. Both log and
 * logException go through the same check before printChunked splits the text.
 */
package app.analytics;

import android.text.TextUtils;
import android.util.Log;

public final class FlurryLog {

	public static boolean enabled;

	public static int logLevel = 5;

	public static void log(int priority, String tag, String message) {
		// Nothing prints while enabled is true or while priority is below logLevel; with logLevel
		// 5, priority 4 is dropped and 5 prints.
		if (enabled || logLevel > priority)
			return;
		printChunked(priority, tag, message);
	}

	public static void logException(int priority, String tag, String message,
							  Throwable throwable) {
		log(priority, tag, message + "\n" + Log.getStackTraceString(throwable));
	}

	// Writes the message in pieces of at most 4000 characters, stopping when logcat rejects one.
	public static void printChunked(int priority, String tag, String message) {
		int start = 0;
		int length;
		// A null or empty message gives length 0, so the loop returns without printing.
		if (TextUtils.isEmpty(message)) {
			length = 0;
		} else {
			length = message.length();
		}
		while (true) {
			if (start >= length)
				return;
			int end = start + 4000;
			int remaining = length - start;
			// For 9000 characters the chunks are 0–4000, 4000–8000 and 8000–9000.
			if (4000 > remaining)
				end = length;
			int written = Log.println(priority, "FlurryAgent", message.substring(start, end));
			if (written <= 0)
				return;
			start = end;
		}
	}
}
