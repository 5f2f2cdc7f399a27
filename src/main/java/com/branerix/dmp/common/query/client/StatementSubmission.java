package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonInclude;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The Statement and any associated parameters for submission to the query server
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class StatementSubmission extends StatementRequest {
	private String statement;

	private String id; // obsolete

	private StatementParameters parameters;
	private Map<String, String> clientInfo;

	/**
	 * If set, limits the number of results that will be returned to the given number.
	 */
	private Optional<Long> records;

	public StatementSubmission() {
		// Non-null defaults so getBindings, getClientInfo and getRecords never see null.
		parameters = new StatementParameters();
		clientInfo = new HashMap<>();
		records = Optional.empty();
	}

	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	@Deprecated
	public String getId() {
		return id;
	}

	@Deprecated
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Hidden from JSON. The parameter list is written as "bindings" through getBindings instead.
	 */
	@JsonIgnore
	public StatementParameters getParameters() {
		return parameters;
	}

	public List<StatementParameter> getBindings() {
		return parameters.getParameters();
	}

	/**
	 * Returns the live map, so callers add entries directly. An empty map is left out of the JSON
	 * by NON_EMPTY.
	 */
	public Map<String, String> getClientInfo() {
		return clientInfo;
	}

	@JsonIgnore
	public Optional<Long> getRecords() {
		return records;
	}

	/**
	 * Jackson ObjectMapper doesnt understand Optional. This getter is so it can be serialized.
	 *
	 * @return the max number of records, or null if not set.
	 */
	@JsonProperty(value = "records")
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public Long getRecordsForSerialization() {
		// Null when unset, so the "records" key is left out of the JSON.
		return records.orElse(null);
	}

	/**
	 * Sets the number of records the query should limit it's highest ordinal to.
	 *
	 * @param records
	 */
	public void setRecords(Optional<Long> records) {
		// A null Optional is rejected. Use Optional.empty() to remove the limit.
		this.records = Objects.requireNonNull(records);
	}

	/**
	 * Sets the number of records the query should limit it's highest ordinal to.
	 *
	 * @param records
	 */
	public void setRecords(long records) {
		// This overload always sets a limit and never clears it.
		setRecords(Optional.of(records));
	}

	@Override
	public String toString() {
		return String.format("%s [id=%s, records=%s, statement=%s, parameters=%s]",
				this.getClass().getSimpleName(), id, records, statement, parameters);
	}
}
