package com.branerix.dmp.common.oauth.client;

import java.time.Duration;
import java.util.Objects;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link RetryDelay} that implements an exponential
 * backoff with jitter.
 */
public class ExponentialFallbackDelayWithJitter implements RetryDelay {
	
	// Shared generator; java.util.Random is thread-safe.
	private static final Random RANDOM = new Random();

	private final Logger log = LoggerFactory.getLogger(getClass());

	private final Duration initialRetryDelay;

	private final Duration maximumDelay;
	
	/**
	 * Constructor.
	 * 
	 * @param initialDelay the starting delay amount, must not be negative (and should not be zero)
	 * @param maximumDelay the maximum delay length (absent jitter), must not be negative (and should not be zero)
	 */
	public ExponentialFallbackDelayWithJitter(Duration initialDelay, Duration maximumDelay) {
		this.initialRetryDelay = Objects.requireNonNull(initialDelay);
		this.maximumDelay = Objects.requireNonNull(maximumDelay);
		if (initialDelay.isNegative()) {
			throw new IllegalArgumentException("Initial delay cannot be negative (and should not be zero).  Provided value was " + initialDelay);
		}
		if (maximumDelay.isNegative()) {
			throw new IllegalArgumentException("Maximum delay cannot be negative (and should not be zero).  Provided value was " + maximumDelay);
		}
	}
	
	@Override
	public Duration get(RetryState state) {
		// time to back off
		int attempt = state.getNumberOfPriorCalls();
		// pow works on double values so round back to long before building a duration
		Duration delay = initialRetryDelay.multipliedBy(Math.round(Math.pow(2, attempt)));
		log.trace("delay multiplier for next delay is {} giving a base delay of {}", Math.round(Math.pow(2, attempt)), delay);
		if (delay.compareTo(maximumDelay) > 0) {
			log.trace("Reached maximum retry delay, capping base delay at {}", maximumDelay);
			delay = maximumDelay;
		}
		// add some noise to the delay using a very basic form of jitter
		if (!delay.isZero()) {
			// Jitter spans from -delay/2 to about +delay/2, for example 1000ms gives a final delay
			// of 500 to 1499ms.
			long millisecondsOfJitter = RANDOM.nextInt(Long.valueOf(delay.toMillis()).intValue()) - (delay.toMillis() / 2);
			delay = delay.plusMillis(millisecondsOfJitter);
			log.trace("Jitter is {}ms for a final delay of {}", millisecondsOfJitter, delay);
		}
		return delay;
	}
	
}
