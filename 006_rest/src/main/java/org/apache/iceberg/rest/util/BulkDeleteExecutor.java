/*
 * Runs a caller-supplied action over every item on a thread pool, retrying failed items and
 * passing final failures to a callback instead of throwing. Pools are built lazily and kept in a
 * static map keyed by pool name plus parallelism key, so later calls with the same key reuse the
 * first pool. Both name-based entry points resolve a pool and then delegate to the executor-based
 * one, which builds the Tasks pipeline.
 */
package org.apache.iceberg.rest.util;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.util.Tasks;
import org.apache.iceberg.util.ThreadPools;

/**
 * Shared helper for running high-volume delete loops with {@link
 * org.apache.iceberg.util.Tasks} and the project {@link ThreadPools} workers.
 */
public final class BulkDeleteExecutor {

  private static final int DELETE_RETRY_ATTEMPTS = 3;
  /**
   * Threads per core used when the configuration lacks the parallelism key; for example, 8 cores
   * give 32 threads.
   */
  private static final int DEFAULT_DELETE_CORE_MULTIPLE = 4;
  /**
   * A missing file means the delete target is already gone, so retrying cannot succeed. This is
   * used when callers pass no exception classes. A class matches the exception or its cause, as a
   * Consumer can only throw a FileNotFoundException wrapped.
   */
  private static final Class<? extends Exception>[] DEFAULT_STOP_RETRY_ON =
      (Class<? extends Exception>[]) new Class<?>[] {FileNotFoundException.class};
  /**
   * Pools stay here for the life of the class, so the configuration or thread count only matters
   * on the call that first creates a key's pool.
   */
  private static final Map<PoolKey, ExecutorService> POOLS = new ConcurrentHashMap<>();

  private BulkDeleteExecutor() {}

  /**
   * The plain get skips computeIfAbsent on the usual hit, and computeIfAbsent makes racing callers
   * share a single new pool.
   */
  static ExecutorService executorService(
      String poolName, Configuration conf, String parallelismKey) {
    PoolKey key = new PoolKey(poolName, parallelismKey);
    ExecutorService existing = POOLS.get(key);
    if (existing != null) {
      return existing;
    }
    return POOLS.computeIfAbsent(
        key,
        k -> {
          int defaultThreads =
              Runtime.getRuntime().availableProcessors() * DEFAULT_DELETE_CORE_MULTIPLE;
          int threads = conf.getInt(k.parallelismKey, defaultThreads);
          return ThreadPools.newExitingWorkerPool(k.poolName, threads);
        });
  }

  /**
   * Uses a null parallelism key, so the same name here and in the configuration form gives two
   * distinct pools, and a later differing threads value is ignored.
   */
  static ExecutorService executorService(String poolName, int threads) {
    PoolKey key = new PoolKey(poolName, null);
    ExecutorService existing = POOLS.get(key);
    if (existing != null) {
      return existing;
    }
    return POOLS.computeIfAbsent(key, k -> ThreadPools.newExitingWorkerPool(k.poolName, threads));
  }

  @SafeVarargs
  public static <T> void runBulkDelete(
      String poolName,
      Configuration conf,
      String parallelismKey,
      Iterable<T> items,
      Consumer<T> task,
      BiConsumer<T, Exception> onFailure,
      Class<? extends Exception>... stopRetryOn) {
    runBulkDelete(
        items, executorService(poolName, conf, parallelismKey), task, onFailure, stopRetryOn);
  }

  @SafeVarargs
  public static <T> void runBulkDelete(
      String poolName,
      int threads,
      Iterable<T> items,
      Consumer<T> task,
      BiConsumer<T, Exception> onFailure,
      Class<? extends Exception>... stopRetryOn) {
    runBulkDelete(items, executorService(poolName, threads), task, onFailure, stopRetryOn);
  }

  @SafeVarargs
  public static <T> void runBulkDelete(
      Iterable<T> items,
      ExecutorService executor,
      Consumer<T> task,
      BiConsumer<T, Exception> onFailure,
      Class<? extends Exception>... stopRetryOn) {
    // A null or empty varargs array falls back to the FileNotFoundException default.
    Class<? extends Exception>[] effectiveStopRetryOn =
        stopRetryOn != null && stopRetryOn.length != 0 ? stopRetryOn : DEFAULT_STOP_RETRY_ON;
    // An item is retried only while no stop class matches the exception or its direct cause, so a
    // RuntimeException wrapping FileNotFoundException stops at once. Failures go to onFailure, and
    // run does not throw for them.
    Tasks.foreach(items)
        .executeWith(executor)
        .retry(DELETE_RETRY_ATTEMPTS)
        .shouldRetryTest(e -> Arrays.stream(effectiveStopRetryOn)
            .noneMatch(stop -> stop.isInstance(e) || stop.isInstance(e.getCause())))
        .suppressFailureWhenFinished()
        .onFailure(onFailure::accept)
        .run(task::accept);
  }

  /**
   * Both fields take part in equals and hashCode, and either may be null.
   */
  private static final class PoolKey {
    private final String poolName;
    private final String parallelismKey;

    PoolKey(String poolName, String parallelismKey) {
      this.poolName = poolName;
      this.parallelismKey = parallelismKey;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof PoolKey)) {
        return false;
      }
      PoolKey other = (PoolKey) o;
      return Objects.equals(poolName, other.poolName)
          && Objects.equals(parallelismKey, other.parallelismKey);
    }

    @Override
    public int hashCode() {
      return Objects.hash(poolName, parallelismKey);
    }
  }
}
