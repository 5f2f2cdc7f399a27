package com.branerix.dmp.common.query.client.transpilerservice.model;

import com.branerix.idl.shaded.com.amazonaws.opensdk.BaseResult;

import java.io.Serializable;

/**
 * The answer to a token request: the token from the X-AuthToken header, and the error the body
 * carries, if any.
 */
public class GetTokenResult extends BaseResult implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String authToken;

    private Error error;

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public Error getError() {
        return this.error;
    }

    /**
     * The token itself is left out, so it does not end up in logs.
     */
    @Override
    public String toString() {
        // The Error is printed through its own toString.
        return "{AuthToken: " + (authToken == null ? "none" : "present") + ", Error: " + error + "}";
    }

    @Override
    public GetTokenResult clone() {
        try {
            // The class is Cloneable, so the checked exception is only declared and is not
            // expected.
            return (GetTokenResult) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("Got a CloneNotSupportedException from Object.clone() even though we're Cloneable!", e);
        }
    }
}
