/*
 * Joins spliterators, pulled one after another from a supplier, into one sequential source in
 * supplier order. The constructor pulls the first; tryAdvance drains the current one and, once it
 * yields nothing, pulls the next and retries, until the isTerminal predicate matches the current
 * spliterator. Two counters tally the non-terminal spliterators seen and the elements delivered,
 * for the debug line logged at the end.
 */
package com.branerix.dmp.common.datalake.client.service;

import java.util.Objects;
import java.util.Spliterator;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChainedSpliterator<T> implements Spliterator<T> {

  private Logger log = LoggerFactory.getLogger(getClass());

  private Supplier<Spliterator<T>> supplier;
  private Spliterator<T> current;
  /**
   * Decides when the chain has ended; the one-argument constructor ends it at a null spliterator.
   */
  private Predicate<Spliterator<T>> isTerminal;

  private LongAdder spliteratorCount = new LongAdder();
  private LongAdder objectCount = new LongAdder();

  public ChainedSpliterator(Supplier<Spliterator<T>> supplier) {
    this(supplier, Objects::isNull);
  }

  public ChainedSpliterator(Supplier<Spliterator<T>> supplier,
      Predicate<Spliterator<T>> isTerminal) {
    this.supplier = Objects.requireNonNull(supplier);
    this.isTerminal = Objects.requireNonNull(isTerminal);
    advanceSpliterator();
  }

  @Override
  public boolean tryAdvance(Consumer<? super T> action) {
    if (this.isTerminal.test(current)) {
      log.debug("no more spliterators.  spliteratorCount={} objectCount={}", spliteratorCount,
          objectCount);
      // no more data
      return false;
    }

    if (current.tryAdvance(action)) {
      objectCount.increment();
      return true;
    } else {
      // goto the next spliterator
      advanceSpliterator();
      // Each spliterator that yields nothing adds one level of recursion before an element is
      // found or the terminal test matches.
      return tryAdvance(action);
    }
  }

  @Override
  public Spliterator<T> trySplit() {
    // Returning null means the chain is never split, so elements keep supplier order.
    return null;
  }

  @Override
  public long estimateSize() {
    // The total is unknown until the supplier runs out.
    return Long.MAX_VALUE;
  }

  @Override
  public int characteristics() {
    return ORDERED | IMMUTABLE;
  }

  private void advanceSpliterator() {
    this.current = supplier.get();
    // Only non-terminal spliterators are counted
    if (!this.isTerminal.test(this.current)) {
      spliteratorCount.increment();
    }
    log.trace("current advanced to {}", this.current);
  }

}
