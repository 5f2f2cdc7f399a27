/*
 * Extends the status with the parsed result-set structure itself, next to the structure location
 * inherited from StatementStatus; it starts empty, and setResultSetStructure stores null as
 * Optional.empty.
 */
package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Optional;

/**
 * Statement status with resultset structure
 */
public class StatementStatusWithStructure extends StatementStatus {
	private Optional<ResultSetStructure> resultSetStructure = Optional.empty();

	@JsonCreator
	public StatementStatusWithStructure(@JsonProperty("id") final String id, @JsonProperty("statementUri") final URI location) {
		// The parent's id and location validation applies unchanged.
		super(id, location);
	}

	/**
	 * Present after the query is complete
	 *
	 * @return the structure of the ResultSet.
	 */
	public Optional<ResultSetStructure> getResultSetStructure() {
		return resultSetStructure;
	}

	public void setResultSetStructure(ResultSetStructure resultSetStructure) {
		this.resultSetStructure = Optional.ofNullable(resultSetStructure);
	}
}
