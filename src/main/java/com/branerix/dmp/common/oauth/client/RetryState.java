/*
 * Keeps an ordered list of CallResult entries, one per attempt, each holding either a response or
 * an exception. Each attempt builds a new RetryState from the prior one plus its result, so a
 * state is never changed afterwards. Retry predicates and delays read the attempt count and the
 * last result from it.
 */
package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
* RetryState is a simple bag of data about a call and possible retries.
*/
public class RetryState {

    private final List<CallResult> callResults = new ArrayList<>();

    public RetryState() {
    }

    public RetryState(CallResult callResult) {
        this.callResults.add(Objects.requireNonNull(callResult));
    }

    /**
     * Copies the prior results into this state's own list and then appends, so a prior state with
     * two results gives one with three while the prior still holds two.
     */
    public RetryState(RetryState priorState, CallResult callResult) {
        this.callResults.addAll(Objects.requireNonNull(priorState.callResults));
        this.callResults.add(Objects.requireNonNull(callResult));
    }

    public RetryState(CallResult... results) {
        this(Arrays.asList(results));
    }

    public RetryState(List<CallResult> results) {
        for (CallResult result : results) {
            if (result != null) {
                callResults.add(result);
            } else {
                throw new IllegalArgumentException("CallResult cannot be null");
            }
        }
    }

    public int getNumberOfPriorCalls() {
        return callResults.size();
    }

    /**
     * A new empty state, as used before the first attempt, has no entry and throws here.
     */
    public CallResult getLastCallResult() {
        if (!callResults.isEmpty()) {
            return callResults.get(getNumberOfPriorCalls() - 1);
        } else {
            throw new IllegalStateException("No last call result");
        }
    }

    public static class CallResult {
        private final Optional<Response> response;
        private final Optional<Exception> exception;

        /**
         * Exactly one argument must be non-null, so callers can tell an answered call from a
         * failed one by which Optional is present.
         */
        public CallResult(Response response, Exception exception) {
            if (response == null && exception == null) {
                throw new IllegalArgumentException("Either a response or exception must be provided.");
            }
            if (response != null && exception != null) {
                throw new IllegalArgumentException("Either a response or exception must be provided, not both.");
            }
            this.response = Optional.ofNullable(response);
            this.exception = Optional.ofNullable(exception);
        }

        public Optional<Response> getResponse() {
            return response;
        }

        public Optional<Exception> getException() {
            return exception;
        }
    }

}
