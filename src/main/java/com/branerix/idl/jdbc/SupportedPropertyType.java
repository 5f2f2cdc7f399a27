/*
 * Maps each supported property class to a parser that turns connection property text into that
 * type. getSupportedType looks up the constant through a map built once from all constants and
 * returns null for any other class. parse wraps parser failures in a message that names the value
 * and the expected type.
 */
package com.branerix.idl.jdbc;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

enum SupportedPropertyType {

	BOOLEAN(Boolean::parseBoolean, Boolean.class),

	INTEGER(Integer::parseInt, Integer.class),

	LONG(Long::parseLong, Long.class),

	FLOAT(Float::parseFloat, Float.class),

	DOUBLE(Double::parseDouble, Double.class),

	STRING(string -> string, String.class);

	private final Function<String, Object> parser;

	private final Class<?> clazz;

	SupportedPropertyType(Function<String, Object> parser, Class<?> clazz) {
		this.parser = parser;
		this.clazz = clazz;
	}

	private static final Map<Class<?>, SupportedPropertyType> typesMap = Arrays
			.stream(SupportedPropertyType.values())
			.collect(Collectors.toMap(type -> type.clazz, Function.identity()));

	public static SupportedPropertyType getSupportedType(Class<?> dataType) {
		return typesMap.get(dataType);
	}

	public Object parse(String value) {
		try {
			return parser.apply(value);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(String.format(
					"Incompatible type, was expecting to cast \"%s\" to %s. Please check your connection properties and ensure the supplied values match the expected types.",
					value, clazz.toString()), e);
		}
	}

}
