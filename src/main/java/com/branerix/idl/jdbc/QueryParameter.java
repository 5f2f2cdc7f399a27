package com.branerix.idl.jdbc;

import com.branerix.idc.sdk.model.transformer.DatatypeEnum;

/**
 * A bound value of a prepared statement: its internal type and its value as text (null for SQL NULL).
 */
public class QueryParameter {
	/**
	 * The value is kept as text whatever the type; null stands for SQL NULL, and the type is kept
	 * even then.
	 */
	private final DatatypeEnum type;
	private final String value;

	public QueryParameter(DatatypeEnum type, String value) {
		this.type = type;
		this.value = value;
	}

	public DatatypeEnum getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.format("QueryParameter [type=%s, value=%s]", type, value);
	}
}
