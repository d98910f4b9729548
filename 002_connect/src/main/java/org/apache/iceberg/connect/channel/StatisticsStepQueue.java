package org.apache.iceberg.connect.channel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.data.IntermediateSketchSet;
import org.apache.iceberg.connect.data.StatisticsHealth;
import org.apache.iceberg.connect.data.StatisticsStep;
import org.apache.iceberg.connect.data.StatisticsStepInput;
import org.apache.iceberg.connect.events.TableReference;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableMap;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableSet;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs {@link StatisticsStepTask}s on a pool, one at a time per table. A task arriving while a
 * step of its table runs waits behind it, merged with any task already waiting; a table with
 * nothing queued can get a lag step instead. Every finished step hands its outcome to the outcome
 * action.
 */
class StatisticsStepQueue {

  private static final Logger LOG = LoggerFactory.getLogger(StatisticsStepQueue.class);

  private final Executor pool;
  private final Catalog catalog;
  private final IcebergSinkConfig config;
  private final StatisticsStep step;
  private final StatisticsHealth health;
  private final BooleanSupplier committerStopped;
  private final OutcomeAction outcomeAction;

  /**
   * An entry exists only while a table has a running task, a waiting task or a lag step; hasTask()
   * relies on that. TableSteps.of() returns null for an empty state, so compute removes the key.
   * Every change goes through compute, so each table's state changes atomically.
   */
  private final ConcurrentMap<TableIdentifier, TableSteps> tables = Maps.newConcurrentMap();
  // The references of tables kept for a cleanup step; one reference per table
  private final ConcurrentMap<TableIdentifier, CleanupTable> cleanupTables = Maps.newConcurrentMap();
  /**
   * Volatile, so pool threads see a stop without a lock.
   */
  private volatile boolean stopped = false;

  StatisticsStepQueue(
      Executor pool,
      Catalog catalog,
      IcebergSinkConfig config,
      StatisticsStep step,
      StatisticsHealth health,
      BooleanSupplier stopped,
      OutcomeAction outcomeAction) {
    this.pool = pool;
    this.catalog = catalog;
    this.config = config;
    this.step = step;
    this.health = health;
    this.committerStopped = stopped;
    this.outcomeAction = outcomeAction;
  }

  /**
   * The outcomes of a standalone step: the lag applies every outcome, a gone table drops its
   * cleanup reference and a failure is logged.
   */
  static OutcomeAction standaloneOutcome(StatisticsLag lag) {
    return standaloneOutcome(lag, LOG);
  }

  static OutcomeAction standaloneOutcome(StatisticsLag lag, Logger log) {
    return (queue, task, result) -> {
      TableIdentifier id = task.tableReference().identifier();
      // The lag gets every outcome; its return value only picks warn or debug for a failure.
      boolean firstFailure = lag.applyOutcome(id, task.lagToken(), result.outcome());
      if (result.outcome() == StatisticsStep.Outcome.TABLE_GONE) {
        queue.forgetTable(id);
      } else if (result.outcome() == StatisticsStep.Outcome.FAILED) {
        logFailure(log, firstFailure, task, result);
      }
    };
  }

  /**
   * The outcomes of the copy-on-write tail: a failed step or a gone snapshot enters the table into
   * the lag, and a failure is logged.
   */
  static OutcomeAction tailOutcome(StatisticsLag copyOnWriteLag) {
    return tailOutcome(copyOnWriteLag, LOG);
  }

  static OutcomeAction tailOutcome(StatisticsLag copyOnWriteLag, Logger log) {
    return (queue, task, result) -> {
      TableIdentifier id = task.tableReference().identifier();
      if (result.outcome() == StatisticsStep.Outcome.FAILED) {
        // Both a failure and a gone snapshot put the table into the copy-on-write lag; only a
        // failure counts toward the run of failures that picks the log level.
        copyOnWriteLag.enter(id);
        logFailure(log, copyOnWriteLag.recordFailure(id), task, result);
      } else if (result.outcome() == StatisticsStep.Outcome.SNAPSHOT_GONE) {
        copyOnWriteLag.enter(id);
      }
    };
  }

  private static void logFailure(
      Logger log, boolean firstInARow, StatisticsStepTask task, StatisticsStep.Result result) {
    String snapshot = task.snapshotId() == null ? "the head" : "snapshot " + task.snapshotId();
    if (firstInARow) {
      log.warn(
          "Statistics step of table {} at {} failed, the table is in the statistics lag and its step"
              + " is retried in a later commit cycle",
          task.tableReference().identifier(),
          snapshot,
          result.failure());
    } else {
      log.debug(
          "Statistics step of table {} at {} failed again, the table stays in the statistics lag",
          task.tableReference().identifier(),
          snapshot,
          result.failure());
    }
  }

  /** Puts a task behind the running task of the table, or starts it if none runs. */
  void enqueue(StatisticsStepTask task) {
    if (isStopped()) {
      LOG.debug("Statistics step queue is stopped, dropping {}", task);
      return;
    }

    TableIdentifier id = task.tableReference().identifier();
    // The lambda cannot assign a local. The task is submitted after compute returns, so the pool
    // is never called inside the map update.
    boolean[] runNow = new boolean[] {false};
    tables.compute(
        id,
        (key, steps) -> {
          // Running is null with a non-null entry when only a lag step is pending. The new task
          // runs, and the kept lag step later finds it running and leaves the limiter.
          if (steps == null || steps.running == null) {
            runNow[0] = true;
            // The lag step of the table is kept
            return new TableSteps(task, null, steps == null ? null : steps.lagStep);
          }

          // At most one task waits per table; later arrivals merge into it.
          StatisticsStepTask waiting =
              steps.waiting == null ? task : steps.waiting.mergedWith(task);
          return new TableSteps(steps.running, waiting, steps.lagStep);
        });
    if (runNow[0]) {
      submit(task);
    }
  }

  /**
   * Starts the lag step of a table with nothing queued, entering the table into the limiter. A
   * table with anything queued, or a stopped queue, gets no lag step.
   *
   * @return whether the lag step gets run
   */
  boolean enqueueLagStep(
      TableReference tableReference,
      UUID commitId,
      StatisticsLagStepLimiter limiter,
      StatisticsLag lag) {
    TableIdentifier id = tableReference.identifier();
    LagStep lagStep = new LagStep(tableReference, commitId, limiter, lag);

    boolean[] set = new boolean[] {false};
    tables.compute(
        id,
        (key, steps) -> {
          // A lag step is set only on an absent entry. The limiter entry is made inside the same
          // update, so it always belongs to the stored lag step.
          if (steps != null || isStopped()) {
            return steps;
          }
          limiter.enter(key);
          set[0] = true;
          return new TableSteps(null, null, lagStep);
        });
    if (!set[0]) {
      return false;
    }

    try {
      // If the pool rejects the lag step, dropLagStep() removes it and leaves the limiter, so no
      // table stays entered.
      pool.execute(() -> runLagStep(lagStep));
      return true;
    } catch (RuntimeException e) {
      LOG.debug("Cannot set the lag step of table {}", id, e);
      dropLagStep(lagStep);
      return false;
    }
  }

  /** Locations of the sketches referenced by the running or waiting task of the table. */
  Set<String> inFlightSketchLocations(TableIdentifier id) {
    TableSteps steps = tables.get(id);
    if (steps == null) {
      return ImmutableSet.of();
    }

    ImmutableSet.Builder<String> locations = ImmutableSet.builder();
    if (steps.running != null) {
      locations.addAll(steps.running.sketchLocations());
    }
    if (steps.waiting != null) {
      locations.addAll(steps.waiting.sketchLocations());
    }
    return locations.build();
  }

  /** Whether the table has a task or a lag step queued or running. */
  boolean hasTask(TableIdentifier id) {
    return tables.containsKey(id);
  }

  /** Keeps the reference of the table for a cleanup step; one reference per table. */
  void rememberTable(TableIdentifier id, Table table) {
    // A newer reference replaces the older one.
    cleanupTables.put(id, new CleanupTable(table.uuid(), table.location(), table.name()));
  }

  /** Drops the cleanup reference of the table. */
  void forgetTable(TableIdentifier id) {
    cleanupTables.remove(id);
  }

  Map<TableIdentifier, CleanupTable> cleanupTables() {
    // A copy, so callers iterate a fixed view while tables are remembered or forgotten.
    return ImmutableMap.copyOf(cleanupTables);
  }

  /** The cleanup reference of a table, or null if none is kept. */
  CleanupTable cleanupTable(TableIdentifier id) {
    return cleanupTables.get(id);
  }

  /**
   * Stops the queue and drops what is queued behind the running tasks; the lag steps leave the
   * limiter.
   */
  void stop() {
    // The flag is set first, so an enqueue racing the loop drops its task. Running tasks finish
    // normally; finish() starts no waiting task once stopped.
    stopped = true;
    for (TableIdentifier id : tables.keySet()) {
      tables.computeIfPresent(
          id,
          (key, steps) -> {
            if (steps.lagStep != null) {
              // A lag step waiting for a permit gives up on the stopped check
              steps.lagStep.limiter.leave(key);
            }
            if (steps.waiting != null) {
              LOG.debug("Statistics step queue is stopped, dropping {}", steps.waiting);
            }
            // The running task is kept so that its finish() still finds and clears it.
            return steps.running == null ? null : new TableSteps(steps.running, null, null);
          });
    }
  }

  private boolean isStopped() {
    return stopped || committerStopped.getAsBoolean();
  }

  /** Also counts an interrupt of the current thread as a stop. */
  private boolean isStoppedNow() {
    // An interrupt counts only for how an ended step is classified. The step itself and the permit
    // wait see isStopped().
    return isStopped() || Thread.currentThread().isInterrupted();
  }

  private void submit(StatisticsStepTask task) {
    try {
      pool.execute(() -> runTask(task));
    } catch (RuntimeException e) {
      LOG.debug("Cannot run {}, dropping it and the task waiting after it", task, e);
      // The task never ran, so no outcome is applied. Its waiting task is dropped with it, and a
      // pending lag step stays.
      tables.computeIfPresent(
          task.tableReference().identifier(),
          (key, steps) ->
              steps.running == task ? TableSteps.of(null, null, steps.lagStep) : steps);
    }
  }

  private void runLagStep(LagStep lagStep) {
    TableIdentifier id = lagStep.tableReference.identifier();

    // A false return means no permit is held, so no release follows.
    if (!lagStep.limiter.acquire(this::isStopped)) {
      LOG.debug("Lag step of table {} is dropped: stopped while waiting for a permit", id);
      dropLagStep(lagStep);
      return;
    }

    StatisticsStepTask task = null;
    try {
      // This runs inside the try, so a permit taken by acquire() is always released.
      task = takeLagStep(lagStep);
      if (task == null) {
        LOG.debug("Lag step of table {} is dropped: the table has a step, which removes the lag", id);
        return;
      }
      applyStep(task);
    } finally {
      lagStep.limiter.release();
      // Every limiter entry from enqueueLagStep() leaves exactly once: in stop(), in takeLagStep(),
      // in dropLagStep(), or here once the lag step has become the running task. dropLagStep() is
      // a no-op when takeLagStep() has already cleared the lag step.
      if (task == null) {
        dropLagStep(lagStep);
      } else {
        lagStep.limiter.leave(id);
        finish(task);
      }
    }
  }

  /**
   * Turns the lag step into the running task of a table with nothing else queued; otherwise the
   * lag step leaves the limiter and the table.
   */
  private StatisticsStepTask takeLagStep(LagStep lagStep) {
    StatisticsStepTask[] taken = new StatisticsStepTask[] {null};
    tables.computeIfPresent(
        lagStep.tableReference.identifier(),
        (key, steps) -> {
          // A lag step changes only the entry it made itself
          if (steps.lagStep != lagStep) {
            return steps;
          }

          // A task queued after the lag step was set wins; the lag step is dropped.
          if (steps.running != null || steps.waiting != null || isStopped()) {
            lagStep.limiter.leave(key);
            return TableSteps.of(steps.running, steps.waiting, null);
          }

          taken[0] =
              StatisticsStepTask.lagStep(lagStep.tableReference, lagStep.commitId, lagStep.lag.token(key));
          return new TableSteps(taken[0], null, null);
        });
    return taken[0];
  }

  private void dropLagStep(LagStep lagStep) {
    tables.computeIfPresent(
        lagStep.tableReference.identifier(),
        (key, steps) -> {
          if (steps.lagStep != lagStep) {
            return steps;
          }
          lagStep.limiter.leave(key);
          return TableSteps.of(steps.running, steps.waiting, null);
        });
  }

  private void runTask(StatisticsStepTask task) {
    try {
      applyStep(task);
    } finally {
      finish(task);
    }
  }

  /** Runs a step and applies its outcome, also when the step throws an error. */
  private void applyStep(StatisticsStepTask task) {
    StatisticsStep.Result result;
    try {
      // On an Error the outcome is still applied before the rethrow, and runTask()'s finally still
      // advances the queue.
      result = execute(task);
    } catch (Error e) {
      applyOutcome(
          task,
          isStoppedNow()
              ? new StatisticsStep.Result(StatisticsStep.Outcome.STOPPED, null)
              : failed(e));
      throw e;
    }

    applyOutcome(task, result);
  }

  private void applyOutcome(StatisticsStepTask task, StatisticsStep.Result result) {
    // A throwing outcome action is only logged, so the step still finishes and the next task
    // starts.
    try {
      outcomeAction.apply(this, task, result);
    } catch (RuntimeException e) {
      LOG.warn(
          "Cannot apply the outcome {} of the statistics step of table {}",
          result.outcome(),
          task.tableReference().identifier(),
          e);
    }
  }

  private StatisticsStep.Result execute(StatisticsStepTask task) {
    // Checked before loading the table, so a stopped queue does no catalog call.
    if (isStoppedNow()) {
      return new StatisticsStep.Result(StatisticsStep.Outcome.STOPPED, null);
    }

    TableIdentifier id = task.tableReference().identifier();
    Table table;
    try {
      table = catalog.loadTable(id);
    } catch (RuntimeException e) {
      return deletingSketches(task, loadFailure(id, e));
    }

    try {
      return step.run(
          StatisticsStepInput.builder()
              .table(table)
              .identifier(id)
              .snapshotId(task.snapshotId())
              .ownSnapshotIds(task.ownSnapshotIds())
              .answers(task.answers())
              .commitId(task.commitId())
              .stopped(this::isStopped)
              .config(config)
              .tableConfig(config.tableConfig(id.toString()))
              .health(health)
              .build());
    } catch (RuntimeException e) {
      // A throw during a stop counts as STOPPED, not FAILED. Nothing is logged as a failure and
      // the sketches are kept.
      return deletingSketches(
          task,
          isStoppedNow()
              ? new StatisticsStep.Result(StatisticsStep.Outcome.STOPPED, null)
              : failed(e));
    }
  }

  private StatisticsStep.Result loadFailure(TableIdentifier id, RuntimeException failure) {
    if (isStoppedNow()) {
      LOG.debug("Statistics step of table {} stopped while loading the table", id, failure);
      return new StatisticsStep.Result(StatisticsStep.Outcome.STOPPED, null);
    }

    // A gone table is also removed from the health, so the gauges stop counting it.
    if (failure instanceof NoSuchTableException) {
      LOG.debug("Statistics step of table {}: the table is gone", id, failure);
      health.remove(id);
      return new StatisticsStep.Result(StatisticsStep.Outcome.TABLE_GONE, null);
    }
    return failed(failure);
  }

  private static StatisticsStep.Result failed(Throwable failure) {
    return new StatisticsStep.Result(StatisticsStep.Outcome.FAILED, failure);
  }

  /** Deletes the sketches of a task whose step ended with a throw, unless it stopped. */
  private StatisticsStep.Result deletingSketches(
      StatisticsStepTask task, StatisticsStep.Result result) {
    // Only steps that ended with a throw reach here. A lag step has no table and so deletes
    // nothing.
    if (result.outcome() == StatisticsStep.Outcome.STOPPED || task.table() == null) {
      return result;
    }

    IntermediateSketchSet.delete(
        task.table().io(),
        task.sketchLocations(),
        task.tableReference().identifier(),
        this::isStoppedNow,
        LOG);
    return result;
  }

  private void finish(StatisticsStepTask task) {
    StatisticsStepTask[] next = new StatisticsStepTask[] {null};
    tables.computeIfPresent(
        task.tableReference().identifier(),
        (key, steps) -> {
          // Identity check, so a finish for a task that no longer runs changes nothing.
          if (steps.running != task) {
            return steps;
          }

          // Once stopped, the waiting task is dropped instead of started.
          if (steps.waiting != null && !isStopped()) {
            next[0] = steps.waiting;
            return new TableSteps(steps.waiting, null, steps.lagStep);
          }
          return TableSteps.of(null, null, steps.lagStep);
        });
    if (next[0] != null) {
      // Submitted after compute returns, as in enqueue().
      submit(next[0]);
    }
  }

  /** An outcome action of a step. */
  @FunctionalInterface
  interface OutcomeAction {
    void apply(StatisticsStepQueue queue, StatisticsStepTask task, StatisticsStep.Result result);
  }

  /** The identifiers of a table kept for a cleanup step. */
  static final class CleanupTable {
    private final UUID uuid;
    private final String location;
    private final String name;

    CleanupTable(UUID uuid, String location, String name) {
      this.uuid = uuid;
      this.location = location;
      this.name = name;
    }

    UUID uuid() {
      return uuid;
    }

    String location() {
      return location;
    }

    String name() {
      return name;
    }
  }

  private static final class TableSteps {

    private final StatisticsStepTask running;
    private final StatisticsStepTask waiting;
    private final LagStep lagStep;

    private TableSteps(StatisticsStepTask running, StatisticsStepTask waiting, LagStep lagStep) {
      this.running = running;
      this.waiting = waiting;
      this.lagStep = lagStep;
    }

    /**
     * Returns null for an empty state, so compute drops the entry.
     */
    private static TableSteps of(
        StatisticsStepTask running, StatisticsStepTask waiting, LagStep lagStep) {
      return running == null && waiting == null && lagStep == null
          ? null
          : new TableSteps(running, waiting, lagStep);
    }
  }

  private static final class LagStep {

    private final TableReference tableReference;
    private final UUID commitId;
    private final StatisticsLagStepLimiter limiter;
    private final StatisticsLag lag;

    private LagStep(
        TableReference tableReference,
        UUID commitId,
        StatisticsLagStepLimiter limiter,
        StatisticsLag lag) {
      this.tableReference = tableReference;
      this.commitId = commitId;
      this.limiter = limiter;
      this.lag = lag;
    }
  }
}
