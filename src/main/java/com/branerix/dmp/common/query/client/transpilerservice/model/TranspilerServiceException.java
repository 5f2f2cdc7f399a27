/*
 * Serves as the base exception for errors the service returns, as named in the client's protocol
 * metadata. It carries the HTTP response metadata, which the SDK sets after construction, and a
 * message field that can be replaced later. `getMessage` reads that field instead of `Throwable`'s
 * own message.
 */
package com.branerix.dmp.common.query.client.transpilerservice.model;

import com.branerix.idl.shaded.com.amazonaws.SdkBaseException;
import com.branerix.idl.shaded.com.amazonaws.annotation.SdkInternalApi;
import com.branerix.idl.shaded.com.amazonaws.opensdk.SdkErrorHttpMetadata;
import com.branerix.idl.shaded.com.amazonaws.opensdk.internal.BaseException;

public class TranspilerServiceException extends SdkBaseException implements BaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until `sdkHttpMetadata(...)` is called.
     */
    private SdkErrorHttpMetadata sdkHttpMetadata;

    /**
     * Kept separately, so `setMessage` changes what `getMessage` returns while the message passed
     * to `super` stays as constructed.
     */
    private String message;

    public TranspilerServiceException(String message) {
        super(message);
        this.message = message;
    }

    /**
     * Sets the metadata about the HTTP Response
     */
    @Override
    public TranspilerServiceException sdkHttpMetadata(SdkErrorHttpMetadata sdkHttpMetadata) {
        // Returns `this` so that setting the metadata can be chained onto construction.
        this.sdkHttpMetadata = sdkHttpMetadata;
        return this;
    }

    /**
     * Returns the metadata about the HTTP Response
     *
     * @return the metadata about the HTTP Response
     */
    @Override
    public SdkErrorHttpMetadata sdkHttpMetadata() {
        return sdkHttpMetadata;
    }

    @Override
    @SdkInternalApi
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
