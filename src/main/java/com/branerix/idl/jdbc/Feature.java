/*
 * An enum with no constants, so it offers no values to use.
 */
package com.branerix.idl.jdbc;

public enum Feature {
	;
}
