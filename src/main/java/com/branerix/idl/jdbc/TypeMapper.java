/*
 * Maps JDBC types to internal DatatypeEnum values and converts Java objects to and from strings
 * for each internal type. The constructor registers every mapping and converter, marks at most one
 * converter per type as primary, and then only logs the JDBC and internal types left uncovered.
 * toInternalType rejects unmapped types. getConverter finds a converter by exact class, or by type
 * and class. When no direct converter exists, it builds a composite that passes the value through
 * the class's own converter and the type's primary converter. All converters map null to null.
 */
package com.branerix.idl.jdbc;

import com.branerix.idc.sdk.model.transformer.DatatypeEnum;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLType;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TypeMapper {
	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * A key may hold null, as DATALINK does; toInternalType rejects it like an absent key, but
	 * validation counts it as mapped.
	 */
	private final Map<JDBCType, DatatypeEnum> jdbcToInternal = new EnumMap<>(JDBCType.class);
	/**
	 * Within this class it is only filled and logged; a class registered again keeps its last
	 * type.
	 */
	private final Map<Class<?>, DatatypeEnum> classToInternal = new HashMap<>();
	/**
	 * Registration order matters, because lookups return the first match.
	 */
	private final Collection<Converter<?>> converters = new ArrayList<>();
	/**
	 * At most one entry per type; a second primary for the same type makes addConverter throw.
	 */
	private final Map<DatatypeEnum, Converter<?>> primaryConverters = new EnumMap<>(DatatypeEnum.class);
	
	TypeMapper() {
		addMapping(JDBCType.VARCHAR, DatatypeEnum.String);
		addMapping(JDBCType.NVARCHAR, DatatypeEnum.String);
		addMapping(JDBCType.CHAR, DatatypeEnum.String);
		addMapping(JDBCType.NCHAR, DatatypeEnum.String);
		addMapping(JDBCType.LONGVARCHAR, DatatypeEnum.String);
		addMapping(JDBCType.LONGNVARCHAR, DatatypeEnum.String);
		
		addMapping(JDBCType.TINYINT, DatatypeEnum.Integer);
		addMapping(JDBCType.SMALLINT, DatatypeEnum.Integer);
		addMapping(JDBCType.INTEGER, DatatypeEnum.Integer);
		addMapping(JDBCType.BIGINT, DatatypeEnum.BigInt);
		
		addMapping(JDBCType.FLOAT, DatatypeEnum.Decimal);
		addMapping(JDBCType.REAL, DatatypeEnum.Decimal);
		addMapping(JDBCType.DOUBLE, DatatypeEnum.Decimal);
		addMapping(JDBCType.NUMERIC, DatatypeEnum.Decimal);
		addMapping(JDBCType.DECIMAL, DatatypeEnum.Decimal);
		
		addMapping(JDBCType.TIMESTAMP, DatatypeEnum.Timestamp);
		addMapping(JDBCType.DATE, DatatypeEnum.Date);
		
		addMapping(JDBCType.BOOLEAN, DatatypeEnum.Boolean);
		addMapping(JDBCType.BIT, DatatypeEnum.Boolean);
		
		// Kept as a key with a null value, so validation does not warn about DATALINK, yet
		// toInternalType still throws "Unsupported JDBC type".
		addMapping(JDBCType.DATALINK, null);
		
		addConverter(new Converter<>(DatatypeEnum.String, String.class, o -> o, s -> s), true);

		// Integer has three converters, and only the Integer one is primary, so composites for
		// this type route through Integer text.
		addConverter(new Converter<>(DatatypeEnum.Integer, Byte.class, i -> Byte.toString(i), Byte::parseByte));
		addConverter(new Converter<>(DatatypeEnum.Integer, Short.class, i -> Short.toString(i), Short::parseShort));
		addConverter(new Converter<>(DatatypeEnum.Integer, Integer.class, i -> Integer.toString(i), Integer::parseInt), true);
		
		addConverter(new Converter<>(DatatypeEnum.BigInt, Long.class, i -> Long.toString(i), Long::parseLong));
		addConverter(new Converter<>(DatatypeEnum.BigInt, BigInteger.class, BigInteger::toString, BigInteger::new), true);
		
		// Going through BigDecimal yields plain notation: 1.0E10f becomes "1.0E10" and then
		// "10000000000".
		addConverter(new Converter<>(DatatypeEnum.Decimal, Float.class, x -> new BigDecimal(x.toString()).toPlainString(), Float::parseFloat));
		addConverter(new Converter<>(DatatypeEnum.Decimal, Double.class, x -> new BigDecimal(x.toString()).toPlainString(), Double::parseDouble));
		addConverter(new Converter<>(DatatypeEnum.Decimal, BigDecimal.class, BigDecimal::toPlainString, BigDecimal::new), true);
		
		// Uses yyyy-MM-dd text in both directions.
		addConverter(new Converter<>(DatatypeEnum.Date, java.sql.Date.class, d -> d.toLocalDate().toString(), s -> Date.valueOf(LocalDate.parse(s))), true);
		addConverter(new Converter<>(DatatypeEnum.Date, LocalDate.class, d -> d.toString(), LocalDate::parse));
		
		// Text is an ISO-8601 instant in UTC with a Z suffix.
		addConverter(new Converter<>(DatatypeEnum.Timestamp, java.sql.Timestamp.class, t -> t.toInstant().toString(), s -> Timestamp.from(Instant.parse(s))), true);
		addConverter(new Converter<>(DatatypeEnum.Timestamp, java.util.Date.class, t -> t.toInstant().toString(), s -> java.util.Date.from(Instant.parse(s))));
		// The input offset is dropped in output because toInstant is used, and parsed values
		// always carry UTC.
		addConverter(new Converter<>(DatatypeEnum.Timestamp, OffsetDateTime.class, t -> t.toInstant().toString(), s -> Instant.parse(s).atOffset(ZoneOffset.UTC)));
		
		addConverter(new Converter<>(DatatypeEnum.Boolean, Boolean.class, b -> b.toString(), Boolean::parseBoolean), true);
		
		log.debug("classToInternal: {}", classToInternal);
		
		// Validation only logs; the duplicate-primary check in addConverter is the only failure in
		// construction.
		validate();
	}
	
	/**
	 * JDBCType.valueOf itself throws IllegalArgumentException for an int that names no JDBC type.
	 */
	DatatypeEnum toInternalType(int type) {
		JDBCType jdbcType = JDBCType.valueOf(type);
		DatatypeEnum internalType = jdbcToInternal.get(jdbcType);
		if (internalType == null) {
			throw new IllegalArgumentException("Unsupported JDBC type " + jdbcType);
		}
		return internalType;
	}

	/**
	 * A SQLType that is not a JDBCType is never an EnumMap key, so it returns null here and is
	 * rejected.
	 */
	DatatypeEnum toInternalType(SQLType type) {
		DatatypeEnum internalType = jdbcToInternal.get(type);
		if (internalType == null) {
			throw new IllegalArgumentException("Unsupported JDBC type " + type);
		}
		return internalType;
	}
	
	/**
	 * Matches the exact class only: a Timestamp is found by Timestamp.class, and a subclass with
	 * no converter of its own gets UnsupportedOperationException.
	 */
	Converter<?> getConverter(Class<?> cls) {
		log.debug("Finding converter for {}", cls);
		return converters.stream()
				.filter(c -> c.getClazz().equals(cls))
				.findFirst()
				.orElseThrow(() -> new UnsupportedOperationException("No conversion available for " + cls));
	}

	
	/**
	 * For Decimal and Integer.class no direct converter exists, so a composite is built.
	 */
	Converter<?> getConverter(DatatypeEnum type, Class<?> cls) {
		log.debug("Finding converter for {} and {}", type, cls);
		return converters.stream()
				.filter(c -> c.getClazz().equals(cls) && c.getType().equals(type))
				.findFirst()
				.orElseGet(() -> createDoubleConversion(type, cls));
	}

	/**
	 * Trace for Decimal and Integer.class: 5 becomes "5" through the Integer converter, then
	 * BigDecimal 5, then "5". On parse, the string goes through BigDecimal first and then
	 * Integer.parseInt. An unknown class throws when the composite is created, and parse errors
	 * from either step propagate.
	 */
	Converter<?> createDoubleConversion(DatatypeEnum type, Class<?> cls) {
		log.debug("No direct conversion between {} and {}, creating double conversion", type, cls);
		final Converter<?> primaryConverter = primaryConverters.get(type);
		final Converter<?> classConverter = getConverter(cls);
		
		return new Converter<>(type, 
				cls, 
				object -> primaryConverter.toString(primaryConverter.convert(classConverter.toString(object))), 
				string -> classConverter.convert(primaryConverter.toString(primaryConverter.convert(string))));
	}

	private void addMapping(JDBCType jdbcType, DatatypeEnum type) {
		jdbcToInternal.put(jdbcType, type);
	}
	
	private void addConverter(Converter<?> converter) {
		addConverter(converter, false);
	}
	
	private void addConverter(Converter<?> converter, boolean primary) {
		DatatypeEnum type = converter.getType();
		log.info("Adding converter for {} and {}", type, converter.getClazz());
		converters.add(converter);
		classToInternal.put(converter.getClazz(), type);
		if (primary) {
			if (primaryConverters.containsKey(type)) {
				throw new IllegalArgumentException("Primary converter already exists for " + type);
			}
			primaryConverters.put(type, converter);
		}
	}

	private void validate() {
		validateJdbcToInternal();
		validateConverters();
	}

	/**
	 * Only logs the JDBCType constants that have no key in the map.
	 */
	private void validateJdbcToInternal() {
		List<JDBCType> missingTypes = new ArrayList<>();
		for (JDBCType type : JDBCType.values()) {
			if (!jdbcToInternal.containsKey(type)) {
				missingTypes.add(type);
			}
		}
		if (!missingTypes.isEmpty()) {
			log.warn("No mapping to internal type for {}", missingTypes);
		}
	}

	/**
	 * Warns separately about types with no converter at all and types with no primary converter.
	 */
	private void validateConverters() {
		EnumSet<DatatypeEnum> missingTypes = EnumSet.allOf(DatatypeEnum.class);
		for (Converter<?> converter : converters) {
			missingTypes.remove(converter.getType());
		}
		if (!missingTypes.isEmpty()) {
			log.warn("No converter for {}", missingTypes);
		}
		
		EnumSet<DatatypeEnum> missingPrimary = EnumSet.allOf(DatatypeEnum.class);
		missingPrimary.removeAll(primaryConverters.keySet());
		if (!missingPrimary.isEmpty()) {
			log.warn("No primary converter for {}", missingPrimary);
		}
	}
	
	/**
	 * Both functions are wrapped at construction, so null never reaches them.
	 */
	static class Converter<T> implements ToString<T>, FromString<T>  {
		private final DatatypeEnum type;
		private final Class<?> clazz;
		private final ToString<T> toString;
		private final FromString<T> fromString;
		
		Converter(DatatypeEnum type, Class<?> clazz, ToString<T> toString, FromString<T> fromString) {
			this.type = Objects.requireNonNull(type);
			this.clazz = Objects.requireNonNull(clazz);
			this.toString = Converters.shortCircuitNullValues(toString);
			this.fromString = Converters.shortCircuitNullValues(fromString);
		}

		public DatatypeEnum getType() {
			return type;
		}

		Class<?> getClazz() {
			return clazz;
		}

		/**
		 * Lets callers with an untyped value use the typed converter; the cast is not checked
		 * here, so a value of another class fails only inside the wrapped function.
		 */
		public String toString(Object o) {
			// the unchecked cast is okay because we expect o to be a particular T
			@SuppressWarnings("unchecked")
			T t = (T) o;
			return convert(t);
		}

		@Override
		public T convert(String s) {
			return fromString.convert(s);
		}

		@Override
		public String convert(T o) {
			return toString.convert(o);
		}
	}
	
	@FunctionalInterface
	private interface ToString<T> {
		String convert(T input);
	}
	
	@FunctionalInterface
	private interface FromString<T> {
		T convert(String input);
	}
	
	private static class Converters {
		/**
		 * Returns null for null input without calling the wrapped function.
		 */
		static <T> ToString<T> shortCircuitNullValues(ToString<T> other) {
			return o -> (o == null) ? null : other.convert(o);
		}
		
		static <T> FromString<T> shortCircuitNullValues(FromString<T> other) {
			return s -> (s == null ? null : other.convert(s));
		}
	}
}
