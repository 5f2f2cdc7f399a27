/*
 * Catalogs the supported column data types. For each type it records its names in several SQL
 * dialects and in Avro, its java.sql.Types code, and flags for which size arguments apply. A
 * static initializer builds two lookup indexes from the constants: one by byte code for
 * valueOf(byte), and one by case-insensitive constant name for findByName. FullyQualifiedType
 * reads the flags to decide its defaults and qualifier strings.
 */
package com.branerix.idc.sdk.model.transformer;

import java.sql.Types;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

public enum DatatypeEnum {
	/**
	 * The byte codes are String 0, BigInt 10, Integer 11, Decimal 20, Timestamp 30, Date 31,
	 * Boolean 40 and Map 50. Decimal and Timestamp are declared before BigInt, Integer and Date
	 * because those pass them by simple name as their flexible type, and an enum constant cannot
	 * be referenced that way before its declaration.
	 */
	String((byte) 0, "String", SqlStandardConstants.CHARACTER_VARYING, null, "character varying", "varchar", "string", "varchar", "string",
			false, null, Types.VARCHAR, true, false, 0, false, false, false, false, false), Map((byte) 50, "Map",
					SqlStandardConstants.STRUCT, null, null, null, "map", null, "map", false, null, Types.STRUCT, false, false, 0, false,
					false, false, true, true), Decimal((byte) 20, "Decimal", SqlStandardConstants.DECIMAL, null, "decimal", "decimal",
							"decimal", "decimal", "bytes", true, "decimal", Types.DECIMAL, false, false, 0, true, true,
							true, false, false), Timestamp((byte) 30, "Timestamp", SqlStandardConstants.TIMESTAMP_WITH_TIME_ZONE, null,
									"timestamp", "datetime2(7)", "timestamp", "timestamp", "long", true,
									"timestamp-millis", Types.TIMESTAMP_WITH_TIMEZONE, false, false, 24, false, false,
									false, false,
									false), BigInt((byte) 10, "Big Integer", SqlStandardConstants.BIGINT, Decimal, "bigint", "bigint",
											"bigint", "bigint", "long", false, null, Types.BIGINT, false, false, 21,
											false, false, true, false, false), Integer((byte) 11, "Integer", SqlStandardConstants.INTEGER,
													Decimal, "integer", "integer", "int", "integer", "int", false, null,
													Types.INTEGER, false, false, 11, false, false, true, false,
													false), Date((byte) 31, "Date", SqlStandardConstants.DATE, Timestamp, "date", "date",
															"date", "date", "int", true, "date", Types.DATE, false,
															false, 10, false, false, false, false, false), Boolean(
																	(byte) 40, "Boolean", SqlStandardConstants.BOOLEAN, null, "boolean",
																	"bit", "boolean", "boolean", "boolean", false, null,
																	Types.BOOLEAN, false, false, 5, false, false, false,
																	false, false);
	private static final DatatypeEnum[] datatypeEnumsByteToIntIndex;
	private static final java.util.Map<java.lang.String, DatatypeEnum> datatypeEnumByName;
	static {
		// The byte-code index is sized by the largest code plus one, 50 + 1 = 51 slots, and unused
		// codes such as 12 stay null. If two constants shared a code, only the later one would
		// remain.
		int maxByteValue = Stream.of(values()).mapToInt(e -> e.byteVal()).max().getAsInt() + 1;
		DatatypeEnum[] valueIndex = new DatatypeEnum[maxByteValue];
		Stream.of(values()).forEach(e -> valueIndex[e.byteVal()] = e);
		datatypeEnumsByteToIntIndex = valueIndex;
		// Name lookups ignore case, so "bigint" and "BIGINT" both find BigInt. java.lang.String is
		// spelled out because a plain String in an expression here names the enum constant.
		java.util.Map<java.lang.String, DatatypeEnum> nameIndex = new TreeMap<java.lang.String, DatatypeEnum>(
				java.lang.String.CASE_INSENSITIVE_ORDER);
		Stream.of(values()).forEach(e -> nameIndex.put(e.name(), e));
		datatypeEnumByName = nameIndex;
	}

	private final byte byteVal;
	private final java.lang.String readableName;
	private final java.lang.String sqlName;
	/**
	 * Set to Decimal for BigInt and Integer and to Timestamp for Date; null for every other
	 * constant.
	 */
	private final DatatypeEnum flexibleType;
	private final String redshiftName;
	private final String sqlServerName;
	private final String hiveName;
	private final String prestoName;
	private final String avroName;
	private final boolean hasAvroLogical;
	private final String avroLogicalName;
	private final int jdbcVal;
	private final boolean hasLength;
	private final boolean hasHiveLength;
	private final int staticLength;
	private final boolean hasPrecision;
	private final boolean hasScale;
	private final boolean isSigned;
	private final boolean hasKeyType;
	private final boolean hasValueType;

	DatatypeEnum(byte byteVal, java.lang.String readableName, java.lang.String sqlName, DatatypeEnum flexibleType,
			java.lang.String redshiftName, java.lang.String sqlServerName, java.lang.String hiveName,
			java.lang.String prestoName, java.lang.String avroName, boolean hasAvroLogical,
			java.lang.String avroLogicalName, int jdbcVal, boolean hasLength, boolean hasHiveLength, int staticLength,
			boolean hasPrecision, boolean hasScale, boolean isSigned, boolean hasKeyType, boolean hasValueType) {
		this.byteVal = byteVal;
		this.flexibleType = flexibleType;
		this.readableName = readableName;
		this.sqlName = sqlName;
		this.redshiftName = redshiftName;
		this.sqlServerName = sqlServerName;
		this.hiveName = hiveName;
		this.prestoName = prestoName;
		this.avroName = avroName;
		this.hasAvroLogical = hasAvroLogical;
		this.avroLogicalName = avroLogicalName;
		this.jdbcVal = jdbcVal;
		this.hasLength = hasLength;
		this.hasHiveLength = hasHiveLength;
		this.staticLength = staticLength;
		this.hasPrecision = hasPrecision;
		this.hasScale = hasScale;
		this.isSigned = isSigned;
		this.hasKeyType = hasKeyType;
		this.hasValueType = hasValueType;
	}

	public DatatypeEnum getFlexibleType() {
		return flexibleType;
	}

	public byte byteVal() {
		return byteVal;
	}

	public java.lang.String readableName() {
		return readableName;
	}

	public java.lang.String redshiftName() {
		return redshiftName;
	}

	public java.lang.String sqlServerName() {
		return sqlServerName;
	}

	public java.lang.String hiveName() {
		return hiveName;
	}

	public java.lang.String prestoName() {
		return prestoName;
	}

	public java.lang.String avroName() {
		return avroName;
	}

	public boolean hasAvroLogical() {
		return hasAvroLogical;
	}

	public java.lang.String avroLogicalName() {
		return avroLogicalName;
	}

	public int jdbcVal() {
		return jdbcVal;
	}

	public boolean hasLength() {
		return hasLength;
	}

	public boolean hasHiveLength() {
		return hasHiveLength;
	}

	public int staticLength() {
		return staticLength;
	}

	public boolean hasPrecision() {
		return hasPrecision;
	}

	public boolean hasScale() {
		return hasScale;
	}

	public boolean isSigned() {
		return isSigned;
	}

	public boolean hasKeyType() {
		return hasKeyType;
	}

	public boolean hasValueType() {
		return hasValueType;
	}

	/**
	 * Out-of-range codes, including negatives, raise an index error, and empty slots raise
	 * NullPointerException; both become an IllegalArgumentException that names the code.
	 */
	public static DatatypeEnum valueOf(byte byteVal) {
		try {
			return Optional.ofNullable(datatypeEnumsByteToIntIndex[byteVal]).orElseThrow(() -> new NullPointerException());
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"No known " + DatatypeEnum.class.getSimpleName() + " with number " + byteVal);
		}
	}

	public static DatatypeEnum findByName(java.lang.String name) {
		// A null name is looked up as the empty string, which matches no constant, so null and
		// unknown names alike throw IllegalArgumentException.
		return Optional.ofNullable(datatypeEnumByName.getOrDefault(Optional.ofNullable(name).orElse(""), null))
				.orElseThrow(() -> new IllegalArgumentException(
						"No known " + DatatypeEnum.class.getSimpleName() + " with name " + name));

	}

	/**
	 * Returns the constant name, such as "BigInt", not the readable name "Big Integer" that
	 * toString gives.
	 */
	public java.lang.String value() {
		return name();
	}

	public java.lang.String sqlName() {
		return this.sqlName;
	}

	public static DatatypeEnum fromValue(java.lang.String value) {
		// Uses Enum.valueOf, which is case-sensitive, unlike findByName: "BigInt" resolves but
		// "bigint" throws IllegalArgumentException.
		return valueOf(value);
	}

	/**
	 * Returns the readable name, so toString output such as "Big Integer" cannot be parsed back
	 * with fromValue.
	 */
	public java.lang.String toString() {
		return this.readableName;
	}
}
