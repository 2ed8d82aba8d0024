/*
 * Null-tolerant regex replacement: any null argument returns text unchanged instead of throwing.
 */
package com.di3654.commons.lang;

public class RegExUtils {

	private RegExUtils() {
	}

	public static String replaceAll(String text, String regex, String replacement) {
		if (text == null || regex == null || replacement == null) {
			return text;
		} else {
			return text.replaceAll(regex, replacement);
		}
	}

}
