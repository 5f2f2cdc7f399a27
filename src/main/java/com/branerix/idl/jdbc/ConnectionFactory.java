/*
 * Functional hook that builds a connection from a driver and parsed properties.
 */
package com.branerix.idl.jdbc;

@FunctionalInterface
interface ConnectionFactory {
    AbstractConnection create(Driver driver, ConnectionProperties connectionProperties);
}
