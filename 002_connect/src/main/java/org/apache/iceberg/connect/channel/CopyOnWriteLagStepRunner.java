/*
 * Schedules and runs statistics lag steps for copy-on-write tables. addTables puts tables from the
 * statistics lag and from health re-checks into the candidates of a lag step.
 * commitWithoutResponses hands a batch to the lag checker with this runner as its Committer.
 * setLagStep registers the table with the limiter and submits runLagStep to the executor.
 * runLagStep takes a permit and then the table state's lock, checks that the state is still the
 * registered, idle one, and then reloads the table, runs the final-statistics lag step and records
 * the outcome in the statistics lag. The limiter's counts and the state's lock and
 * lagStepHoldsLock flag are shared with other code.
 */
package org.apache.iceberg.connect.channel;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.data.StatisticsHealth;
import org.apache.iceberg.connect.data.StatisticsStep;
import org.apache.iceberg.connect.events.TableReference;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the statistics lag steps of a copy-on-write sink.
 *
 * <p>A lag step runs on the executor, under the lock of the table state, and only after a permit of
 * the {@link StatisticsLagStepLimiter} is acquired.
 */
class CopyOnWriteLagStepRunner implements StatisticsLagChecker.Committer {

  private static final Logger LOG = LoggerFactory.getLogger(CopyOnWriteLagStepRunner.class);

  private final Catalog catalog;
  private final IcebergSinkConfig config;
  private final Executor exec;
  private final TableDrainRegistry states;
  private final StatisticsLag statisticsLag;
  private final StatisticsHealth health;
  private final CopyOnWriteFinalStatistics finalStatistics;
  private final Predicate<TableReference> tailStepSet;
  private final BooleanSupplier stopped;
  private final StatisticsLagStepLimiter lagStepLimiter;
  private final StatisticsLagChecker lagChecker;

  CopyOnWriteLagStepRunner(
      Catalog catalog,
      IcebergSinkConfig config,
      Executor exec,
      TableDrainRegistry states,
      StatisticsLag statisticsLag,
      StatisticsHealth health,
      CopyOnWriteFinalStatistics finalStatistics,
      Predicate<TableReference> tailStepSet,
      BooleanSupplier stopped) {
    this.catalog = catalog;
    this.config = config;
    this.exec = exec;
    this.states = states;
    this.statisticsLag = statisticsLag;
    this.health = health;
    this.finalStatistics = finalStatistics;
    this.tailStepSet = tailStepSet;
    this.stopped = stopped;
    // Sized by the commit thread count, the same setting that sizes the health re-check batch
    // below.
    this.lagStepLimiter = new StatisticsLagStepLimiter(config.commitThreads());
    this.lagChecker = new StatisticsLagChecker(catalog, config, statisticsLag, health);
  }

  /**
   * Adds the tables of the statistics lag and of the health re-checks to the candidates of a lag
   * step.
   *
   * @param pending the candidates of a lag step
   */
  void addTables(Set<TableReference> pending) {
    try {
      // Admission gets the current free slots and a supplier of the in-flight count, so it can
      // read that count live when it needs it.
      statisticsLag.admit(lagStepLimiter.freeSlots(), lagStepLimiter::inFlight);
      statisticsLag
          .tables()
          .forEach(id -> pending.add(TableReference.of(catalog.name(), id)));
      // The re-check batch is half the commit threads, with a minimum of one: 8 threads give 4,
      // while 1 thread gives 0 and is raised to 1.
      health.assignRechecks(Math.max(1, config.commitThreads() / 2))
          .forEach(id -> pending.add(TableReference.of(catalog.name(), id)));
    } catch (RuntimeException e) {
      LOG.warn("Cannot list the tables of the statistics lag and of the health re-checks", e);
    }
  }

  /** Lets the lag checker visit a batch committed without responses. */
  CommitResult commitWithoutResponses(
      TableCommitRequest request, Table table, long lagToken, long healthVersion) {
    // The checker gets this runner as its Committer, so tableGone, mayCheck and setLagStep below
    // are its callbacks.
    lagChecker.visit(request, table, lagToken, healthVersion, this);
    return CommitResult.committed(ImmutableList.of());
  }

  /**
   * Nothing to undo here when a table is gone; lagStepOnHead handles a missing table itself.
   */
  @Override
  public void tableGone(TableIdentifier id) {}

  @Override
  public boolean mayCheck(TableIdentifier id, Table table) {
    return true;
  }

  @Override
  public void setLagStep(TableCommitRequest request, Table table) {
    TableReference requested = request.tableReference();
    TableIdentifier tableIdentifier = requested.identifier();
    // The key carries the UUID of the table passed in, so a table created again under the same
    // name maps to a different state.
    TableDrainState state =
        states.getOrCreate(TableReference.of(requested.catalog(), tableIdentifier, table.uuid()));
    UUID commitId = request.commitId();
    // Entering the limiter before submitting pairs with the leave in runLagStep's finally; if
    // execute throws, the task never runs, so the leave happens here instead.
    lagStepLimiter.enter(tableIdentifier);
    try {
      exec.execute(() -> runLagStep(state, commitId));
    } catch (RuntimeException e) {
      lagStepLimiter.leave(tableIdentifier);
      LOG.debug("Cannot set the lag step of table {}", tableIdentifier, e);
    }
  }

  /**
   * The two flags record what was taken, so the finally block undoes only that, in reverse order:
   * flag and lock, then permit, then the limiter entry, which is left on every path.
   */
  private void runLagStep(TableDrainState state, UUID commitId) {
    TableIdentifier tableIdentifier = state.tableReference.identifier();
    boolean permitted = false;
    boolean locked = false;
    try {
      // The permit is taken before the lock, so a task waiting for a permit never holds a table
      // state's lock.
      permitted = lagStepLimiter.acquire(stopped);
      if (!permitted) {
        LOG.debug(
            "Lag step of table {} is dropped: stopped while waiting for a permit", tableIdentifier);
        return;
      }

      state.lock.lock();
      locked = true;
      // Checked again after the lock is held, since waiting for the permit and the lock can span a
      // stop or an interrupt.
      if (stoppedOrInterrupted()) {
        LOG.debug("Lag step of table {} is not taken: stopped", tableIdentifier);
        return;
      }

      if (!states.registeredAndIdle(state)) {
        LOG.debug(
            "Lag step of table {} is not taken: its state is not the registered one,"
                + " a drain of the table is active or unfinished, or the table is stopped",
            tableIdentifier);
        return;
      }

      // Set only while stepOfLag runs; the finally clears it before unlocking.
      state.lagStepHoldsLock = true;
      stepOfLag(state, commitId);
    } finally {
      if (locked) {
        state.lagStepHoldsLock = false;
        state.lock.unlock();
      }

      if (permitted) {
        lagStepLimiter.release();
      }

      lagStepLimiter.leave(tableIdentifier);
    }
  }

  private void stepOfLag(TableDrainState state, UUID commitId) {
    TableIdentifier tableIdentifier = state.tableReference.identifier();
    if (tailStepSet.test(state.tableReference)) {
      LOG.debug(
          "Lag step of table {} is not taken: a statistics step of its merge-on-read tail is set",
          tableIdentifier);
      return;
    }

    // The token is read before the step runs and is passed, with the step's outcome, to
    // applyOutcome.
    long lagToken = statisticsLag.token(tableIdentifier);
    StatisticsStep.Result result = lagStepOnHead(state, commitId);
    // A null result means the state was removed or stopped, so no outcome is recorded.
    if (result != null) {
      actOnLagStep(tableIdentifier, lagToken, result);
    }
  }

  private StatisticsStep.Result lagStepOnHead(TableDrainState state, UUID commitId) {
    TableIdentifier tableIdentifier = state.tableReference.identifier();
    try {
      Table table = catalog.loadTable(tableIdentifier);
      // Objects.equals also treats a null UUID on either side without throwing.
      if (!Objects.equals(table.uuid(), state.tableReference.uuid())) {
        // The table was created again, so this state belongs to the old table
        LOG.debug(
            "Lag step of table {} is not taken: the table was created again (UUID {} -> {})",
            tableIdentifier,
            state.tableReference.uuid(),
            table.uuid());
        states.remove(state);
        return null;
      }

      // This call can stop the state, which the next check catches before the table is bound.
      states.stopIfSecondNameOfSameTable(state);
      if (state.stopped()) {
        return null;
      }

      state.bindTable(table, config);
      return finalStatistics.lagStepOrRecount(state, table, commitId);
    } catch (NoSuchTableException e) {
      if (stoppedOrInterrupted()) {
        return new StatisticsStep.Result(StatisticsStep.Outcome.STOPPED, null);
      }

      LOG.debug("Lag step of table {}: the table is gone", tableIdentifier, e);
      health.remove(tableIdentifier);
      return new StatisticsStep.Result(StatisticsStep.Outcome.TABLE_GONE, null);
    } catch (RuntimeException e) {
      // A failure while stopping or interrupted counts as stopped
      return stoppedOrInterrupted()
          ? new StatisticsStep.Result(StatisticsStep.Outcome.STOPPED, null)
          : new StatisticsStep.Result(StatisticsStep.Outcome.FAILED, e);
    } catch (Error e) {
      // Errors are not turned into a result: the table is put into the lag first, then the error
      // propagates, and runLagStep's finally still unlocks and releases.
      finalStatistics.enterLagBeforeRethrow(tableIdentifier, e);
      throw e;
    }
  }

  private void actOnLagStep(
      TableIdentifier tableIdentifier, long lagToken, StatisticsStep.Result result) {
    // Every outcome is applied; only FAILED goes on to logging, with a warning for the first
    // failure and debug lines for repeats.
    boolean firstFailure = statisticsLag.applyOutcome(tableIdentifier, lagToken, result.outcome());
    if (result.outcome() != StatisticsStep.Outcome.FAILED) {
      return;
    }

    Throwable failure = result.failure();
    if (firstFailure) {
      LOG.warn(
          "Statistics lag step of table {} failed,"
              + " the table is in the statistics lag and its step is retried in a later commit cycle",
          tableIdentifier,
          failure);
    } else {
      LOG.debug(
          "Statistics lag step of table {} failed again,"
              + " the table stays in the statistics lag",
          tableIdentifier,
          failure);
    }
  }

  private boolean stoppedOrInterrupted() {
    // isInterrupted reads the flag without clearing it, so later code still sees the interrupt.
    return stopped.getAsBoolean() || Thread.currentThread().isInterrupted();
  }
}
