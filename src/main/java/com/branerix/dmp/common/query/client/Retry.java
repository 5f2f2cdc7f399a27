/*
 * Runs an action up to a fixed number of attempts, sleeping between failures for a delay that
 * doubles per attempt, is capped, and is jittered. Exceptions matched by the do-not-retry
 * predicate are rethrown at once. The configuration methods return a modified copy and leave the
 * receiver unchanged, so one base instance can be specialised per call site. retry then loops over
 * attempts and calls determineDelay between them.
 */
package com.branerix.dmp.common.query.client;

import java.time.Duration;
import java.util.Random;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
class Retry {
    private static final Logger LOG = LoggerFactory.getLogger(Retry.class);
    private static final Random RANDOM = new Random();

    private String description;
    private int attemptLimit;
    private Duration initialRetryDelay;
    private Duration maximumDelay;
    /**
     * Starts as a predicate that matches nothing, so every exception is retried until doNotRetry
     * widens it.
     */
    private Predicate<Exception> nonRetriableException = (e) -> false;

    public Retry(String description, int attemptLimit, Duration initialRetryDelay, Duration maximumDelay) {
        if (attemptLimit <= 0) {
            throw new IllegalArgumentException("Number of attempts must be one or greater.");
        }

        if (initialRetryDelay == null || initialRetryDelay.isNegative() || initialRetryDelay.isZero()) {
            throw new IllegalArgumentException("Initial retry delay must be greater than zero.");
        }

        if (maximumDelay == null || maximumDelay.compareTo(initialRetryDelay) < 0) {
            throw new IllegalArgumentException("Maximum delay must be greater than or equal to the initial delay.");
        }

        this.description = validateDescription(description);
        this.attemptLimit = attemptLimit;
        this.initialRetryDelay = initialRetryDelay;
        this.maximumDelay = maximumDelay;
    }

    /**
     * Copy used by the builder-style methods. The predicate is shared, which works because or
     * builds a new composed predicate instead of changing the old one.
     */
    private Retry(Retry other) {
        this.description = validateDescription(other.description);
        this.attemptLimit = other.attemptLimit;
        this.initialRetryDelay = other.initialRetryDelay;
        this.maximumDelay = other.maximumDelay;
        this.nonRetriableException = other.nonRetriableException;
    }

    /** Add an exception type (and its subtypes) that indicates that an execution attempt should fail immediately, optionally also searching the cause chain. */
    Retry doNotRetry(Class<? extends Exception> exceptionClass, boolean searchCauseChain) {
        Retry result = new Retry(this);

        if (exceptionClass != null) {
            Predicate<Exception> predicate;

            if (searchCauseChain) {
                // Walks from the thrown exception through getCause until a class matches or the
                // chain ends. For example, an IOException wrapped in a RuntimeException matches
                // IOException only on this path.
                predicate = (e) -> {
                    boolean found = false;
                    Throwable next = e;
                    do {
                        found = exceptionClass.isAssignableFrom(next.getClass());
                        next = next.getCause();
                    } while (!found && next != null);

                    return found;
                };
            }
            else {
                predicate = (e) -> exceptionClass.isAssignableFrom(e.getClass());
            }


            // Combined with the earlier rules by or, so any registered class causes an immediate
            // failure.
            result.nonRetriableException = result.nonRetriableException.or(predicate);
        }

        return result;
    }

    /** Add an exception type (and its subtypes) that indicates that an execution attempt should fail without retries. */
    Retry doNotRetry(Class<? extends Exception> exceptionClass) {
        return doNotRetry(exceptionClass, false);
    }

    /** Set the user friendly description to use with logging. */
    Retry withDescription(String description) {
        Retry result = new Retry(this);
        result.description = validateDescription(description);
        return result;
    }

    void retry(Runnable runnable) {
        // Adapts the Runnable into a Supplier that returns null, so both forms share one attempt
        // loop.
        Supplier<Void> supplier = (() -> {
            runnable.run();
            return null;
        });

        retry(supplier);
    }

    <T> T retry(Supplier<T> supplier) {
        int attempt = 0;
        boolean successful = false;
        T result = null;
        Exception exception = null;

        // Each pass makes one attempt. The loop ends on success or once attempt reaches
        // attemptLimit, which the constructor keeps at one or more.
        do {
            attempt++;
            try {
                LOG.debug("Calling {}, attempt {} of {}", description, attempt, attemptLimit);
                result = supplier.get();
                successful = true;
            } catch (Exception e) {
                exception = e;

                // Checked before the attempt count, so a matching exception is rethrown even on
                // the first attempt, with no delay.
                if (nonRetriableException.test(e)) {
                    LOG.error("Non-retriable exception thrown calling {}, attempt {} of {}", description, attempt, attemptLimit);
                    throw e;
                }

                // No sleep follows the last attempt. With attemptLimit 3, waits happen only after
                // attempts 1 and 2.
                if (attempt < attemptLimit) {
                    Duration delay = determineDelay(attempt);
                    LOG.warn("Error calling {}, attempt {} of {} (next retry in {})", new Object[]{description, attempt, attemptLimit, delay, e});
                    try {
                        Thread.sleep(delay.toMillis());
                    } catch (InterruptedException e1) {
                        LOG.warn("Interrupted, aborting call to {}", description);
                        // Restores the interrupt flag, which catching InterruptedException
                        // cleared, so callers can still see the interrupt.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted, aborting call to " + description, e1);
                    }
                }
            }
        } while (!successful && attempt < attemptLimit);

        if (successful) {
            return result;
        }

        if (exception != null) {
            LOG.error("Unable to successfully call {} in {} attempts, giving up.", description, attempt, exception);
            // Runtime exceptions pass through unchanged; checked ones are wrapped in a
            // RuntimeException.
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }

            throw new RuntimeException(exception);
        }

        LOG.error("Something unexpected occurred calling {} after {} attempts, giving up", description, attempt);
        throw new IllegalStateException("Call was not successful, but no exception was thrown.");
    }

    private String validateDescription(String description) {
        if (description == null) {
            throw new IllegalArgumentException("Description cannot be null");
        }

        boolean containsControlCharacter = description.codePoints().anyMatch(Character::isISOControl);

        if (containsControlCharacter) {
            throw new IllegalArgumentException("Description cannot contain control characters");
        }

        return description;
    }

    private Duration determineDelay(int attempt) {
        // The base delay is the initial delay times 2^attempt. With 100ms initial, attempt 1 gives
        // 200ms and attempt 2 gives 400ms, and the result is then capped at maximumDelay.
        Duration delay = initialRetryDelay.multipliedBy(Math.round(Math.pow(2, attempt)));
        LOG.trace("delay multiplier for next delay is {} giving a base delay of {}", Math.round(Math.pow(2, attempt)), delay);

        if (delay.compareTo(maximumDelay) > 0) {
            LOG.trace("Reached maximum retry delay, capping base delay at {}", maximumDelay);
            delay = maximumDelay;
        }

        // Keeps the delay at one millisecond or more before jitter is applied.
        if (delay.isZero()) {
            delay = Duration.ofMillis(1);
        }

        // Shifts the delay by a random amount from -delay/2 up to just under +delay/2. For 200ms,
        // nextInt gives 0 to 199, minus 100, so the sleep lands between 100 and 299ms.
        long millisecondsOfJitter = RANDOM.nextInt((int)delay.toMillis()) - (delay.toMillis() / 2);
        LOG.trace("Jitter is {}ms", millisecondsOfJitter);
        delay = delay.plusMillis(millisecondsOfJitter);

        return delay;
    }
}
