/*
 * Exposes a query's local identifier and an optional identifier from the service.
 */
package com.branerix.idl.jdbc;

import java.util.Optional;

public interface QueryInformation {

	public String getLocalQueryIdentifier();

	public Optional<String> getServiceQueryIdentifier();

}
