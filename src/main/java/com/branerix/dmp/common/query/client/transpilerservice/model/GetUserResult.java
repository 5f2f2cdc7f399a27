/*
 * Holds the parsed user answer, whose only part is an empty model with nothing in it. toString
 * shows that model, as {Empty: {}} when it is set and {Empty: null} when it is not.
 */
package com.branerix.dmp.common.query.client.transpilerservice.model;

import com.branerix.idl.shaded.com.amazonaws.opensdk.BaseResult;

import java.io.Serializable;

/**
 * The answer to a user request, whose body is the empty model.
 */
public class GetUserResult extends BaseResult implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Empty empty;

    public void setEmpty(Empty empty) {
        this.empty = empty;
    }

    public Empty getEmpty() {
        return this.empty;
    }

    @Override
    public String toString() {
        return "{Empty: " + empty + "}";
    }

    @Override
    public GetUserResult clone() {
        try {
            return (GetUserResult) super.clone();
        } catch (CloneNotSupportedException e) {
            // The checked exception is wrapped in an unchecked one, so callers of clone need not
            // catch it.
            throw new IllegalStateException("Got a CloneNotSupportedException from Object.clone() even though we're Cloneable!", e);
        }
    }
}
