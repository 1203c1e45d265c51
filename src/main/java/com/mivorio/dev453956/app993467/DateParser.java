package com.mivorio.dev453956.app993467;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication dates found in feeds: RFC 822 (RSS) and ISO 8601 (Atom) forms.
 */
class DateParser
{
	private static final String[] FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss zzz",
		"d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm Z",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd",
	};

	/**
	 * Returns null when the text is null or in none of the known forms. The whole text must match;
	 * a weekday that doesn't fit the date (common in feeds) is ignored.
	 */
	static Date parse(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim();
		for (String format : FORMATS) {
			ParsePosition position = new ParsePosition(0);
			Date date = new SimpleDateFormat(format, Locale.US).parse(text, position);
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}
}
