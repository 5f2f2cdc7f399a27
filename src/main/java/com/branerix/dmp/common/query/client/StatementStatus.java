/*
 * Holds the client-side view of a statement submitted to the query server: a required non-blank id
 * and location, optional result-set structure, data and cancel locations, and descriptive fields
 * exposed as Optionals. It also tracks how quickly status responses arrive. setResponseTime
 * records one duration per instance and updates the rapid counter. setPriorStatusFields carries
 * that counter and the extra headers forward from the previous status, so consecutive rapid
 * replies accumulate until throttleRequests reports true.
 */
package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QueryClient representation of a full statement info which contains at least the Id and URI location.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatementStatus extends StatementRequest {
	private final Logger log = LoggerFactory.getLogger(getClass());

	private String id;
	private URI location; // aka "statementUri" in the REST api.
	private String statementType;
	private String gdprMode;
	private String gdprTable;
	private Paging paging;
	private Optional<URI> resultSetStructureUri = Optional.empty();
	private Optional<URI> resultSetDataUri = Optional.empty();
	private Optional<URI> cancelUri = Optional.empty();
	/**
	 * Milliseconds; a response strictly shorter than this counts as rapid.
	 */
	private long rapidResponseTimeThreshold = 1000;
	/**
	 * Null until a response time is recorded; the public overload sets it at most once.
	 */
	private Duration responseTime = null;
	/**
	 * Rapid responses counted so far, including those carried over from earlier statuses.
	 */
	private int rapidReturns = 0;
	/**
	 * With the default 1000 ms threshold, five carried-forward statuses each answering in 200 ms
	 * bring the count to 5 and start throttling.
	 */
	static final int THROTTLE_THRESHOLD = 5;

	/**
	 * Jackson builds instances from the id and statementUri properties; both setters validate, so
	 * a blank id or missing URI makes deserialization fail with an exception.
	 */
	@JsonCreator
	public StatementStatus(@JsonProperty("id") final String id,
			@JsonProperty("statementUri") final URI location) {
		setId(id);
		setLocation(location);
	}

	/** @return true if both the result set structure and the result set data locations are present */
	@JsonIgnore
	public boolean isComplete() {
		return resultSetStructureReady() && resultSetDataReady();
	}

	public boolean resultSetStructureReady() {
		return resultSetStructureUri.isPresent();
	}

	public boolean resultSetDataReady() {
		return resultSetDataUri.isPresent();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		// Whitespace-only ids such as "  " are rejected as well as null and empty ones.
		if (id == null || id.trim().isEmpty()) {
			throw new IllegalArgumentException("id must be non-blank");
		}
		this.id = id;
	}

	@JsonProperty("statementUri")
	public URI getLocation() {
		return location;
	}

	/**
	 * Hidden from Jackson; setStatementUri applies the same null check under the statementUri
	 * name.
	 */
	@JsonIgnore
	public void setLocation(URI location) {
		this.location = Objects.requireNonNull(location, "location must be provided");
	}

	public void setStatementUri(URI location) {
		setLocation(location);
	}

	public Optional<URI> getResultSetStructureUri() {
		return resultSetStructureUri;
	}

	public void setResultSetStructureUri(URI resultSetStructureLocation) {
		// A null location stores Optional.empty, so resultSetStructureReady and isComplete report
		// false.
		this.resultSetStructureUri = Optional.ofNullable(resultSetStructureLocation);
	}

	public Optional<URI> getResultSetDataUri() {
		return resultSetDataUri;
	}

	public void setResultSetDataUri(URI resultSetDataLocation) {
		this.resultSetDataUri = Optional.ofNullable(resultSetDataLocation);
	}

	public Optional<URI> getCancelUri() {
		return cancelUri;
	}

	public void setCancelUri(URI cancelUri) {
		this.cancelUri = Optional.ofNullable(cancelUri);
	}

	public Optional<String> getStatementType() {
		return Optional.ofNullable(statementType);
	}

	/**
	 * Private, so the value can only come from Jackson deserialization.
	 */
	@JsonProperty(value = "statementType")
	private void setStatementType(String statementType) {
		this.statementType = statementType;
	}

	public Optional<String> getGdprMode() {
		return Optional.ofNullable(gdprMode);
	}

	public void setGdprMode(String gdprMode) {
		this.gdprMode = gdprMode;
	}

	public Optional<String> getGdprTable() {
		return Optional.ofNullable(gdprTable);
	}

	public void setGdprTable(String gdprTable) {
		this.gdprTable = gdprTable;
	}

	public Optional<Paging> getPaging() {
		return Optional.ofNullable(paging);
	}

	@JsonProperty("paging")
	private void setPaging(Paging paging) {
		this.paging = paging;
	}

	public void setRapidResponseTimeThreshold(final long timeInMillis) {
		this.rapidResponseTimeThreshold = timeInMillis;
	}

	public void setResponseTime(final Instant sentAt, final Instant responseAt) {
		// A second call is only logged; the first duration and counter change stand.
		if (this.responseTime != null) {
			log.warn("A response time has already been set for this StatementStatus, ignoring the current request.");
		} else {
			this.responseTime = Duration.between(sentAt, responseAt);
			if (rapidResponse()) {
				log.debug("Status returned rapidly, incrementing rapid status counter.");
				rapidReturns++;
			} else {
				// A slow response breaks the streak and drops the counter to zero.
				rapidReturns = 0;
			}
		}
	}

	/**
	 * Unlike the public overload, this sets the duration with no once-only check and leaves
	 * rapidReturns unchanged.
	 */
	void setResponseTime(final Duration responseTime) {
		this.responseTime = responseTime;
	}

	public Duration getResponseTime() {
		return responseTime;
	}

	public boolean rapidResponse() {
		// Example: with the threshold at 1000, 999 ms is rapid but exactly 1000 ms is not; with no
		// response time recorded the answer is false.
		return responseTime != null ? responseTime.compareTo(Duration.ofMillis(rapidResponseTimeThreshold)) < 0 : false;
	}

	/**
	 * Adds the previous status's counter to this one's rather than replacing it, and copies its
	 * extra headers through addExtraHeader.
	 */
	public void setPriorStatusFields(final StatementStatus lastStatus) {
		// carry over data from the previous status
		rapidReturns += lastStatus.getRapidReturns();
		lastStatus.getExtraHeaders().forEach(this::addExtraHeader);
	}

	void setRapidReturns(final int rapidReturns) {
		this.rapidReturns = rapidReturns;
	}

	public int getRapidReturns() {
		return rapidReturns;
	}

	public boolean throttleRequests() {
		// True once at least THROTTLE_THRESHOLD rapid responses have been counted.
		return rapidReturns >= THROTTLE_THRESHOLD;
	}

}
