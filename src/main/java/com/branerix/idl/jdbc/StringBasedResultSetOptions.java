/*
 * Holds a row cap for string-based result sets, where zero means no limit. withMaxRows returns a
 * changed copy, so DEFAULT_OPTIONS and other shared instances are left as they are.
 */
package com.branerix.idl.jdbc;

/**
 * Options to configure the string based result sets.
 */
class StringBasedResultSetOptions {

	static final StringBasedResultSetOptions DEFAULT_OPTIONS = new StringBasedResultSetOptions();

	private static final long UNLIMITED_ROWS = 0L;

	/**
	 * Number of rows allowed to be returned.
	 */
	private long maxRows;

	public StringBasedResultSetOptions() {
		this.maxRows = UNLIMITED_ROWS;
	}

	StringBasedResultSetOptions(StringBasedResultSetOptions other) {
		this.maxRows = other.maxRows;
	}

	public boolean isUnlimited() {
		return maxRows == UNLIMITED_ROWS;
	}

	public boolean isLimited() {
		return maxRows != UNLIMITED_ROWS;
	}

	public long getMaxRows() {
		return maxRows;
	}

	StringBasedResultSetOptions withMaxRows(long maxRows) {
		StringBasedResultSetOptions newOptions = new StringBasedResultSetOptions(this);
		// Negative caps fall back to unlimited. For example, withMaxRows(-5) gives maxRows 0, so
		// isUnlimited is true.
		if (maxRows >= 0) {
			newOptions.maxRows = maxRows;
		} else {
			newOptions.maxRows = UNLIMITED_ROWS;
		}
		return newOptions;
	}

}
