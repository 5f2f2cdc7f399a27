/*
 * Wraps another OAuthClient and repeats a request until the retry predicate says to stop, waiting
 * between attempts. Each attempt's response or exception is added to a RetryState. The predicate
 * reads that state to decide whether to repeat, and the delay reads it to decide how long to wait.
 * After the loop, the last exception is rethrown, or else the last response is returned, even if
 * it is an error status. Other calls pass straight to the delegate.
 */
package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

public class RetryingOAuthClient implements OAuthClient {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final OAuthClient delegate;
    private final BiPredicate<Marker, RetryState> retry;
    private final RetryDelay delay;
    private final Waiter waiter;

    public RetryingOAuthClient(OAuthClient delegate, RetryWhen retry, RetryDelay delay) {
        this(delegate, (BiPredicate<Marker, RetryState>) retry, delay);
    }

    /**
     * Accepts any BiPredicate, so a RetryWhen can be combined with and(), for example
     * serverError().and(attemptsLessThan(3)), to stop after three calls.
     */
    public RetryingOAuthClient(OAuthClient delegate, BiPredicate<Marker, RetryState> retry, RetryDelay delay) {
        this(delegate, retry, delay, Thread::sleep);
    }

    // seam to override thread sleeping
    RetryingOAuthClient(OAuthClient delegate, BiPredicate<Marker, RetryState> retry, RetryDelay delay, Waiter waiter) {
        this.delegate = Objects.requireNonNull(delegate);
        this.retry = Objects.requireNonNull(retry);
        this.delay = Objects.requireNonNull(delay);
        this.waiter = Objects.requireNonNull(waiter);
    }

    @Override
    public String[] getIds() {
        return delegate.getIds();
    }

    @Override
    public void setTimeout(Duration timeout) {
        delegate.setTimeout(timeout);
    }

    @Override
    public Response makeRequestAndWaitForResponse(Marker requestContext, URL url, String method, Map<String, String> extraHeaders, Entity<?> entity, OAuthClientPropertyConfiguration properties) {
        RetryState state = new RetryState();

        Response response = null;
        Exception exception;
        // The loop always runs at least once. retryBlock waits only before the second and later
        // attempts, because it sees zero prior calls on the first pass.
        do {
            retryBlock(requestContext, state);

            // reset tracking variables; a response that is retried is released first
            if (response != null) {
                // Closes a response that is about to be replaced, so only the final response is
                // left open, and the caller must close it.
                response.close();
            }
            response = null;
            exception = null;

            // do the delegate work
            try {
                response = delegate.makeRequestAndWaitForResponse(requestContext, url, method, extraHeaders, entity, properties);
                if (response == null) {
                    // A null response is turned into an exception because CallResult rejects a
                    // result with neither a response nor an exception. It is then recorded and
                    // retried like any other failure.
                    throw new IllegalStateException("Call to delegate " + delegate + " for " + url + " returned null");
                }
            } catch(Exception e) {
                exception = e;
                log.warn(requestContext, "Call to {} failed with an exception, retries are still possible", url, exception);
            }

            // record results and prepare for retry test
            state = new RetryState(state, new RetryState.CallResult(response, exception));

        } while (retry.test(requestContext, state));

        if (state.getNumberOfPriorCalls() > 0) {
            log.debug(requestContext, "Call to {} finished after {} tries.", url, state.getNumberOfPriorCalls());
        }
        if (exception != null) {
            log.error(requestContext, "Calling {} failed with an exception after {} attempts", url, state.getNumberOfPriorCalls(), exception);
            // rethrow the original exception, wrapping it only if it is checked
            if (exception instanceof  RuntimeException) {
                throw (RuntimeException)exception;
            } else {
                throw new RuntimeException(exception);
            }
        } else {
            return response;
        }
    }

    /**
     * Asks the delay for a wait based on the state after the last attempt. With fixed(1s), the
     * wait before the second attempt is 1000 ms. toMillis drops any part of a millisecond, so a
     * delay under 1 ms sleeps for 0.
     */
    private void retryBlock(Marker requestContext, RetryState state) {
        if (state.getNumberOfPriorCalls() > 0) {
            Duration wait = delay.get(state);

            if (wait == null) {
                throw new IllegalStateException("Delay duration returned by " + delay + " was null");
            }
            // A negative delay is clamped to zero and logged rather than failing the call.
            if (wait.isNegative()) {
                log.warn(requestContext, "Delay duration of {} returned by {} was negative, treating as zero.", wait, delay);
                wait = Duration.ZERO;
            }

            log.debug(requestContext, "Waiting {} before retrying failed call", wait);
            try {
                this.waiter.sleep(wait.toMillis());
            } catch (InterruptedException e) {
                log.debug(requestContext, "Interrupted during retry wait, failing call.");
                // The retry sequence ends here; the thread keeps its interrupt flag, and the
                // interrupt is passed on as the cause of a RuntimeException.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting to retry a call", e);
            }
        }
    }

    private void onRetryFailure(Marker requestContext, int attempts, RetryState retryState) {
        log.error(requestContext, "Request failed after {} retries. Last http status code: {}", attempts, retryState.getLastCallResult().getResponse().map(Response::getStatus).orElse(null));
    }

    /**
     * Public constructors use Thread::sleep. The package-private constructor lets another
     * implementation replace the real sleep.
     */
    interface Waiter {
        void sleep(long millis) throws InterruptedException;
    }

}
