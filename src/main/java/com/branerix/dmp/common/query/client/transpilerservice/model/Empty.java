package com.branerix.dmp.common.query.client.transpilerservice.model;

import java.io.Serializable;

/**
 * The empty model of an answer that carries no fields.
 */
public class Empty implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        // Prints as an empty JSON object, since the model has no fields.
        return "{}";
    }
}
