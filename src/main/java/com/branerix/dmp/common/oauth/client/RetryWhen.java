package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
* RetryWhen is a predicate that determines whether a failed call should be retried or not.
* The RetryState has all the state from the current call and its prior attempts during this
* retry sequence. This way, the predicate can make decisions on whether to retry or not
* based on data such as number of retries, underlying http response, etc.
*
* For convenience, there are a few pre-built RetryWhen factory methods that can simply embed
* retries without having to write custom predicates.
*
*/
@FunctionalInterface
public interface RetryWhen extends BiPredicate<Marker, RetryState> {

    enum Type {
        NOT_SUCCESSFUL,
        SERVER_ERROR,
        CUSTOM
    }
    Logger LOG = LoggerFactory.getLogger(RetryWhen.class);

    /**
     * Predicate for retrying calls anytime there's either an exception
     * or a 500-level http status code.
     *
     * @return produced predicate.
     */
    static RetryWhen serverError() {
        // This throws IllegalStateException if the state has no calls yet. Any exception is
        // retried, as is any 5xx status; 4xx and other non-success statuses are not.
        return (Marker requestContext, RetryState state) -> {
            RetryState.CallResult lastCall = state.getLastCallResult();
            boolean isException = lastCall.getException().isPresent();
            boolean isNonTerminal = lastCall.getResponse().filter(r -> Response.Status.Family.SERVER_ERROR.equals(r.getStatusInfo().getFamily())).isPresent();

            if (isException) {
                LOG.debug(requestContext, "Retry condition activated by an exception", lastCall.getException().get());
            }
            if (isNonTerminal) {
                LOG.debug(requestContext, "Retry condition activated by http status {}", lastCall.getResponse().get().getStatus());
            }

            return isException || isNonTerminal;
        };
    }

    /**
     * Predicate for retrying calls anytime there's either an exception
     * or a non-200 level http status code.
     *
     * This also retries 400-level responses, which may signal permanent failures.
     *
     * @return produced predicate.
     */
    static RetryWhen notSuccessful() {
        // This is broader than serverError: 1xx, 3xx, 4xx and 5xx responses, as well as
        // exceptions, all trigger a retry.
        return (Marker requestContext, RetryState state) -> {
            RetryState.CallResult lastCall = state.getLastCallResult();
            boolean isException = lastCall.getException().isPresent();
            boolean isNonTerminal = lastCall.getResponse().filter(r -> !(Response.Status.Family.SUCCESSFUL.equals(r.getStatusInfo().getFamily()))).isPresent();

            if (isException) {
                LOG.debug(requestContext, "Retry condition activated by an exception", lastCall.getException().get());
            }
            if (isNonTerminal) {
                LOG.debug(requestContext, "Retry condition activated by http status {}", lastCall.getResponse().get().getStatus());
            }

            return isException || isNonTerminal;
        };
    }

    /**
     * Fixed-attempt-limit predicate to give up after a certain number of calls.
     *
     * @param maximumAttempts number of max attempts allowed.
     * @return produced predicate.
     */
    static RetryWhen attemptsLessThan(int maximumAttempts) {
        // The count includes the first call. For example, with maximumAttempts 3, the test passes
        // after calls 1 and 2 and fails after call 3, so at most 3 calls are made. It never looks
        // at why the call failed, so it is normally combined with a failure predicate.
        return (Marker requestContext, RetryState state) -> state.getNumberOfPriorCalls() < maximumAttempts;
    }

}
