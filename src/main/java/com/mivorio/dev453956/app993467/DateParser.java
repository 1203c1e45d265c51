package com.mivorio.dev453956.app993467;

import java.text.ParseException;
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
	 * Returns null when the text is null or in none of the known forms.
	 */
	static Date parse(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim();
		for (String format : FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			try {
				return parser.parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}
}
