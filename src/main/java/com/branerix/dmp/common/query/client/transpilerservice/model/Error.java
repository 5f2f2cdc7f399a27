/*
 * Holds one error message, set through the setter and read back unchanged; toString wraps it, so a
 * message boom prints as {Message: boom} and an unset one as {Message: null}.
 */
package com.branerix.dmp.common.query.client.transpilerservice.model;

import java.io.Serializable;

/**
 * The error shape a transpiler service body carries: its message.
 */
public class Error implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        return "{Message: " + message + "}";
    }
}
