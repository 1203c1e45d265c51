package com.mivorio.dev453956.app993467;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download progress.
 */
class TimeFormatter
{
	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values give "0:00".
	 */
	static String formatTime(int ms) {
		return formatDuration(Math.max(ms, 0) / 1000);
	}

	static String formatDuration(int seconds) {
		seconds = Math.max(seconds, 0);
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/**
	 * Fills a format with two arguments, the bytes so far and the total, as short file sizes.
	 */
	static String formatProgress(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	/**
	 * Fills a format with one argument, the bytes so far, as a short file size.
	 */
	static String formatProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/**
	 * A byte count in kilobytes, which fits a ProgressBar's int range.
	 */
	static int toProgressUnits(long bytes) {
		return (int) (bytes / 1024);
	}
}
