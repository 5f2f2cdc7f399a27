package com.branerix.dmp.common.lang;

import java.util.function.IntPredicate;

/**
 * String helpers, including the {@link #escapeForLogging(String)} method to mitigate risks
 * related to log injection.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Check whether the given {@code CharSequence} has actual text.
	 * More specifically, returns {@code true} if the string not {@code null},
	 * its length is greater than 0, and it contains at least one non-whitespace character.
	 * <p><pre class="code">
	 * StringUtils.hasText(null) = false
	 * StringUtils.hasText("") = false
	 * StringUtils.hasText(" ") = false
	 * StringUtils.hasText("12345") = true
	 * StringUtils.hasText(" 12345 ") = true
	 * </pre>
	 * @param str the {@code CharSequence} to check (may be {@code null})
	 * @return {@code true} if the {@code CharSequence} is not {@code null},
	 * its length is greater than 0, and it does not contain whitespace only
	 */
	public static boolean hasText(CharSequence str) {
		if (str != null) {
			// An empty string has no code points, so anyMatch returns false for it.
			return str.codePoints().anyMatch(x -> !Character.isWhitespace(x));
		} else {
			return false;
		}
	}

	/**
	 * Returns whether a string has any non whitespace characters.
	 *
	 * @param str the string to test
	 * @return true if the string is neither null, empty or pure whitespace
	 */
	public static boolean isNotBlank(String str) {
		return hasText(str);
	}

	public static String trimTrailingCharacter(String str, char trailingCharacter) {

		if (str == null) {
			return str;
		}
		
		boolean trimming = true;
		// Removes every trailing occurrence, for example "a//" with '/' becomes "a", and "///"
		// becomes "".
		while (trimming && str.length() > 0) {
			if (str.endsWith(String.valueOf(trailingCharacter))) {
				str = str.substring(0, str.length() - 1);
			} else {
				trimming = false;
			}
		}
		return str;
	}

	// Code point types (control characters, line and paragraph separators) that can be used to spoof log contents.
	private static final IntPredicate UNICODE_TYPE_THAT_NEEDS_ESCAPING =
		type -> type == Character.CONTROL ||
			type == Character.PARAGRAPH_SEPARATOR ||
			type == Character.LINE_SEPARATOR;

	/**
	 * Escapes user produced string data prior to embedding of the data in the output of logging.
	 * This method does not claim perfect safety, but to mitigate the use of control characters
	 * and line or paragraph separators that can be used to spoof log contents.  If the String
	 * does not require any escaping, it will be returned directly and without any copying.
	 *
	 * @param string the String that will embedded in the logging
	 * @return the same String or a String where problem characters have been escaped
	 */
	public static String escapeForLogging(String string) {
		if (string == null) {
			return string;
		}
		
		// A first pass avoids building a copy when nothing needs escaping, so the same instance is
		// returned.
		boolean needsEscaping = string.codePoints()
			.map(Character::getType)
			.anyMatch(UNICODE_TYPE_THAT_NEEDS_ESCAPING);
		if (needsEscaping) {
			// The extra 15 chars is only an initial capacity guess; the builder grows as needed.
			StringBuilder builder = new StringBuilder(string.length() + 15);
			string.codePoints().forEach(codePoint -> {
				int type = Character.getType(codePoint);
				if (UNICODE_TYPE_THAT_NEEDS_ESCAPING.test(type)) {
					builder.append("\\u{");
					builder.append(Integer.toHexString(codePoint));
					builder.append("}");
				} else {
					builder.appendCodePoint(codePoint);
				}
			});
			string = builder.toString();
		}
		return string;
	}

	/**
	 * Escapes user produced string data prior to embedding of the data in the output of logging.
	 * This method does not claim perfect safety, but to mitigate the use of control characters
	 * and line or paragraph separators that can be used to spoof log contents.  If the {@code object}
	 * does not require any escaping, the result of its {@code toString} will be returned directly
	 * and without any copying.
	 * <p>Similar to a call with {@code escapeForLogging(object.toString())} except that it can handle
	 * when {@code object} is null and short circuit more of its processing.
	 *
	 * @param object an object whose {@code toString()} will be  embedded in the logging
	 * @return the same String or a String where problem characters have been escaped
	 */
	public static String escapeForLogging(Object object) {
		String value;
		if (object != null) {
			value = escapeForLogging(object.toString());
		} else {
			value = null;
		}
		return value;
	}
}
