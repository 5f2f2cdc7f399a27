/*
 * A statement bound to a TranspilerConnection whose queries all run through the executor it is
 * given; a null executor fails at construction.
 */
package com.branerix.idl.jdbc;

import java.util.Objects;

public class TranspilerStatement extends AbstractStatement {
	private final TranspilerQueryExecutor executor;
	
	
	public TranspilerStatement(TranspilerConnection connection, TranspilerQueryExecutor executor) {
		super(connection);
		this.executor = Objects.requireNonNull(executor);
	}
	
	@Override
	protected QueryExecutor getQueryExecutor() {
		return executor;
	}
}
