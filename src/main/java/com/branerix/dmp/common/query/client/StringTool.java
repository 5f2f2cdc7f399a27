/*
 * Static helpers for checking text and for keeping a string on one log line.
 */
package com.branerix.dmp.common.query.client;

import java.util.function.IntPredicate;

public class StringTool {
	/**
	 * Code points in these Unicode categories, such as newline or tab, are rewritten in escaped
	 * form.
	 */
	private static final IntPredicate UNICODE_TYPE_THAT_NEEDS_ESCAPING = type ->
			type == Character.CONTROL ||
			type == Character.PARAGRAPH_SEPARATOR ||
			type == Character.LINE_SEPARATOR;

	public static boolean hasText(CharSequence string) {
		// Null, empty and all-whitespace input give false.
		return string != null && string.codePoints().anyMatch(c -> !Character.isWhitespace(c));
	}

	public static String escapeForLogging(final String string) {
		if (string == null) {
			return string;
		}
		// A first pass checks for any such code point, so strings that need no change are returned
		// as the same instance without copying.
		boolean needsEscaping = string.codePoints()
				.map(Character::getType)
				.anyMatch(UNICODE_TYPE_THAT_NEEDS_ESCAPING);
		if (needsEscaping) {
			StringBuilder builder = new StringBuilder(string.length() + 15);
			string.codePoints().forEach(point -> {
				int type = Character.getType(point);
				if (UNICODE_TYPE_THAT_NEEDS_ESCAPING.test(type)) {
					builder.append("\\u{");
					builder.append(Integer.toHexString(point));
					builder.append('}');
				} else {
					builder.appendCodePoint(point);
				}
			});
			return builder.toString();
		} else {
			return string;
		}
	}

	/**
	 * Escapes the object's toString result; null yields null.
	 */
	public static String escapeForLogging(final Object object) {
		if (object != null) {
			return escapeForLogging(object.toString());
		} else {
			return null;
		}
	}
}
