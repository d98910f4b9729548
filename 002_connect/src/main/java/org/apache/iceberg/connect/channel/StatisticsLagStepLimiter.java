package org.apache.iceberg.connect.channel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.relocated.com.google.common.annotations.VisibleForTesting;

/**
 * Paces the per-table statistics steps: the tables with a step in flight take up to {@code slots}
 * slots (half the commit threads, at least one), and a fair semaphore bounds the steps that run at
 * once. Waiters wake up periodically to check whether they should stop.
 */
class StatisticsLagStepLimiter {
  /** The steps that may run at once. */
  private static final int PERMITS = 2;

  /** Check the stop conditions at least once per period instead of staying in a wait forever. */
  private static final long WAIT_MILLIS = 1000L;

  private final int slots;
  private final long waitMillis;
  private final Set<TableIdentifier> lagStepsInFlight = ConcurrentHashMap.newKeySet();
  /**
   * Fair, so waiting steps get permits in arrival order.
   */
  private final Semaphore permits = new Semaphore(PERMITS, true);

  StatisticsLagStepLimiter(int commitThreads) {
    this(commitThreads, WAIT_MILLIS);
  }

  @VisibleForTesting
  StatisticsLagStepLimiter(int commitThreads, long waitMillis) {
    // the pacing is half of the pool and the semaphore only has two permits
    this.slots = Math.max(1, commitThreads / 2);
    this.waitMillis = waitMillis;
  }

  /** The slots not taken by a step in flight. */
  int freeSlots() {
    // enter does not check the slots, so the set can outgrow them; the clamp keeps the result at
    // zero or more.
    return Math.max(0, slots - lagStepsInFlight.size());
  }

  /** Register a step of the table as in flight. */
  void enter(TableIdentifier identifier) {
    // A set, so entering one table twice takes one slot, and a single leave frees it.
    lagStepsInFlight.add(identifier);
  }

  /** Remove the table's step registration. */
  void leave(TableIdentifier identifier) {
    lagStepsInFlight.remove(identifier);
  }

  /** Whether the table's step is registered as in flight. */
  boolean inFlight(TableIdentifier identifier) {
    return lagStepsInFlight.contains(identifier);
  }

  /**
   * Wait for a free permit. A false return means the loop is stopping or the calling thread is
   * interrupted - the caller must not run the step then. The permit is released by the caller after
   * the step ran.
   */
  boolean acquire(BooleanSupplier stopped) {
    // Each timed wait ends after waitMillis, so a stop request is seen within one period.
    while (!stopped.getAsBoolean() && !Thread.currentThread().isInterrupted()) {
      try {
        if (permits.tryAcquire(1, waitMillis, TimeUnit.MILLISECONDS)) {
          return true;
        }

      } catch (InterruptedException e) {
        // The interrupt status is restored so the caller still sees the interruption.
        Thread.currentThread().interrupt();

        return false;
      }
    }

    return false;
  }

  /** Return the permit taken with {@link #acquire(BooleanSupplier)}. */
  void release() {
    permits.release();
  }

  int queuedThreads() {
    return permits.getQueueLength();
  }

  boolean isFair() {
    return permits.isFair();
  }

  int availablePermits() {
    return permits.availablePermits();
  }
}
