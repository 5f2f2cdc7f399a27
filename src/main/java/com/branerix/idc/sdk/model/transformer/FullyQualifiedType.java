/*
 * Describes a concrete column type as a DatatypeEnum plus its max length, precision and scale, and
 * key and value types for maps. The one-argument constructor fills defaults from the enum's flags,
 * while the six-argument one takes every value as given. The qualifier methods render the
 * parameters as text for type declarations, and toString produces a Hive-style type such as
 * decimal(38,15).
 */
package com.branerix.idc.sdk.model.transformer;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class FullyQualifiedType {
	private DatatypeEnum datatypeEnum;
	private int maxLength;
	private int precision;
	private int scale;
	private FullyQualifiedType keyType;
	private FullyQualifiedType valueType;
	/**
	 * Defaults applied by the one-argument constructor: length 255 for types with a length, and
	 * precision 38 with scale 15 for types with a precision.
	 */
	public static final int DEFAULT_STRING_LENGTH = 255;
	public static final int DEFAULT_DECIMAL_PRECISION = 38;
	public static final int DEFAULT_DECIMAL_SCALE = 15;
	/**
	 * The key and value types of a Map built by the one-argument constructor; each Map gets its own
	 * copy, so changing one Map's key or value type changes no other.
	 */
	public static final FullyQualifiedType DEFAULT_KEY_TYPE = new FullyQualifiedType(
			DatatypeEnum.String);
	public static final FullyQualifiedType DEFAULT_VALUE_TYPE = new FullyQualifiedType(
			DatatypeEnum.String);

	public FullyQualifiedType() {

	}
	/**
	 * Only String has a length, only Decimal a precision, and only Map key and value types. So new
	 * FullyQualifiedType(Map) gets two fresh String types of length 255, and a null enum throws
	 * NullPointerException.
	 */
	public FullyQualifiedType(DatatypeEnum datatypeEnum) {
		this.datatypeEnum = datatypeEnum;
		if (datatypeEnum.hasLength()) {
			setMaxLength(DEFAULT_STRING_LENGTH);
		}
		if (datatypeEnum.hasPrecision()) {
			setPrecision(DEFAULT_DECIMAL_PRECISION);
			setScale(DEFAULT_DECIMAL_SCALE);
		}
		if (datatypeEnum.hasKeyType()) {
			setKeyType(new FullyQualifiedType(DEFAULT_KEY_TYPE.getDatatypeEnum()));
		}
		if (datatypeEnum.hasValueType()) {
			setValueType(new FullyQualifiedType(DEFAULT_VALUE_TYPE.getDatatypeEnum()));
		}
	}
	public FullyQualifiedType(DatatypeEnum datatypeEnum, int maxLength, int precision, int scale,
			FullyQualifiedType keyType, FullyQualifiedType valueType) {
		this.datatypeEnum = datatypeEnum;
		this.maxLength = maxLength;
		this.precision = precision;
		this.scale = scale;
		this.keyType = keyType;
		this.valueType = valueType;
	}

	public DatatypeEnum getDatatypeEnum() {
		return datatypeEnum;
	}

	public void setDatatypeEnum(DatatypeEnum datatypeEnum) {
		this.datatypeEnum = datatypeEnum;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public FullyQualifiedType getKeyType() {
		return keyType;
	}

	public void setKeyType(FullyQualifiedType keyType) {
		this.keyType = keyType;
	}

	public FullyQualifiedType getValueType() {
		return valueType;
	}

	public void setValueType(FullyQualifiedType valueType) {
		this.valueType = valueType;
	}

	@JsonIgnore
	public String getHiveTypeQualifierString() {
		// String has no Hive length flag, so its Hive qualifier is empty and toString gives just
		// "string", while a default Map gives "map<string,string>".
		if (datatypeEnum.hasHiveLength() && datatypeEnum.hasLength()) {
			return "(" + maxLength + ")";
		} else if (datatypeEnum.hasPrecision()) {
			return "(" + precision + "," + scale + ")";
		} else if (datatypeEnum.hasValueType()) {
			String type = "<";
			if (datatypeEnum.hasKeyType())
				type += keyType.getDatatypeEnum().hiveName() + ",";
			type += valueType.getDatatypeEnum().hiveName() + ">";
			return type;
		} else
			return "";
	}

	@JsonIgnore
	public String getTypeQualifierString() {
		if (datatypeEnum.hasLength()) {
			return "(" + maxLength + ")";
		} else if (datatypeEnum.hasPrecision()) {
			return "(" + precision + "," + scale + ")";
		} else if (datatypeEnum.hasValueType()) {
			String type = "<";
			// Recurses into the key and value types, so a default Map renders as
			// "<string(255),string(255)>" whereas a String alone gives "(255)".
			if (datatypeEnum.hasKeyType())
				type += keyType.getDatatypeEnum().hiveName() + keyType.getTypeQualifierString() + ",";
			type += valueType.getDatatypeEnum().hiveName() + valueType.getTypeQualifierString() + ">";
			return type;
		} else
			return "";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		FullyQualifiedType that = (FullyQualifiedType) o;
		// Nested key and value types are compared by value, so two default Maps are equal even
		// though each holds its own key and value objects.
		return maxLength == that.maxLength && precision == that.precision && scale == that.scale
				&& datatypeEnum == that.datatypeEnum && Objects.equals(keyType, that.keyType)
				&& Objects.equals(valueType, that.valueType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(datatypeEnum, maxLength, precision, scale, keyType, valueType);
	}

	@Override
	public String toString() {
		if (datatypeEnum != null) {
			return datatypeEnum.hiveName() + getHiveTypeQualifierString();
		} else {
			return "null";
		}
	}

	@JsonIgnore
	public int getPriority() {
		// Ranks types from Timestamp down through Date, Decimal, BigInt and Integer to String,
		// with Boolean and Map at 0. A default Decimal scores 10,000,000 + 15 + 38 = 10,000,053,
		// and a default String scores 10 + 255 = 265. A null enum makes the switch throw
		// NullPointerException.
		switch (getDatatypeEnum()) {
			case Timestamp:
				return 1_000_000_000;
			case Date:
				return 100_000_000;
			case Decimal:
				return 10_000_000 + getScale() + getPrecision();
			case BigInt:
				return 100_000;
			case Integer:
				return 10_000;
			case String:
				return 10 + getMaxLength();
			default:
				return 0;
		}
	}

	@JsonIgnore
	public List<String> getDataTypeArguments() {
		List<String> dataTypeArguments = new LinkedList<>();
		// Gives ["255"] for a default String and ["38", "15"] for a default Decimal, checking
		// hasScale rather than hasPrecision for the second case; other types get an empty list.
		if (getDatatypeEnum().hasLength()) {
			dataTypeArguments.add(String.valueOf(maxLength));
		} else if (getDatatypeEnum().hasScale()) {
			dataTypeArguments.add(String.valueOf(precision));
			dataTypeArguments.add(String.valueOf(scale));
		}
		return dataTypeArguments;
	}
}
