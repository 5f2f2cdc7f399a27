package com.branerix.dmp.common.oauth.client;

import java.time.Duration;

/**
* RetryDelay is a function that determines how long to wait (if at all) before retrying a failed call.
* It receives the current RetryState to determine how many and what kind of failures have occurred.
* A zero or short calculated delay will effectively cause the retry to occur immediately.
*/
@FunctionalInterface
public interface RetryDelay {

    enum Type {
        ZERO, FIXED, EXPONENTIAL
    }

    /**
     * Returning null makes the retrying client fail the call with IllegalStateException, and a
     * negative duration is logged and treated as zero. The delay is only asked for before the
     * second and later attempts.
     */
    Duration get(RetryState retryState);

    /**
     * Delaying factory that returns no delay.  Retries will occur immediately.
     *
     * @return produced delay.
     */
    static RetryDelay zero() {
        return (RetryState retryState) -> Duration.ZERO;
    }

    /**
     * Delaying factory that returns the given constant delay, if provided.
     *
     * @param delay a non-null delay
     * @return produced delay.
     */
    static RetryDelay fixed(Duration delay) {
        // A missing delay is rejected here, when the factory is called, rather than later during a
        // retry.
        if(delay == null) {
            throw new IllegalArgumentException("Delay must be provided");
        }
        return (RetryState retryState) -> delay;
    }

    /**
     * Delaying factory that returns exponentially-increasing delays with jitter.
     *
     * @param initialDelay the initial delay value
     * @param maximumDelay the maximum delay value
     * @return produced delay.
     */
    static RetryDelay exponential(Duration initialDelay, Duration maximumDelay) {
        // Checks on the two bounds, if any, happen inside ExponentialFallbackDelayWithJitter, not
        // in this factory.
        return new ExponentialFallbackDelayWithJitter(initialDelay, maximumDelay);
    }

}
