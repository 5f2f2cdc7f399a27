/*
 * Exposes the column list of a ResultSetStructure as JDBC result set metadata through
 * StringBasedResultSetMetaData; a null structure fails at once, and the query id only appears in a
 * log line.
 */
package com.branerix.idl.jdbc;

import com.branerix.dmp.common.query.client.ResultSetStructure;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranspilerResultSetMetaData extends StringBasedResultSetMetaData {
	private static final Logger log = LoggerFactory.getLogger(TranspilerResultSetMetaData.class);

	public TranspilerResultSetMetaData(String queryIdentifier, ResultSetStructure structure) {
		super(Objects.requireNonNull(structure).getColumns());
		log.debug("Creating metadata for execution {}", queryIdentifier);
	}
}
