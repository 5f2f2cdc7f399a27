package com.branerix.idl.jdbc;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

/**
 * {@code Supplier} used for iterating through a list of rows (where each row is an
 * array of strings). All implementations expect such a supplier.
 */
class ListRowSupplier implements Supplier<String[]> {

	private static final List<String[]> EMPTY = Collections.emptyList();

	/**
	 * Starts as an empty iterator so that a null list behaves like an empty one.
	 */
	private Iterator<String[]> rows = EMPTY.iterator();

	ListRowSupplier(List<String[]> rows) {
		if (rows != null) {
			this.rows = rows.iterator();
		}
	}

	@Override
	public String[] get() {
		if (rows.hasNext()) {
			return rows.next();
		}
		// null marks the end of the rows; callers stop at the first null.
		return null;
	}

}
