/*
 * Gives implementers one method that returns the location string to use next.
 */
package com.branerix.dmp.common.query.client;

public interface NextLocation {
    String getLocation();
}
