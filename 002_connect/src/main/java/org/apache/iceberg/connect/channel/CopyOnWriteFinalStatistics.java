package org.apache.iceberg.connect.channel;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.data.StatisticsAnswer;
import org.apache.iceberg.connect.data.StatisticsHealth;
import org.apache.iceberg.connect.data.StatisticsStep;
import org.apache.iceberg.connect.data.StatisticsStepInput;
import org.apache.iceberg.connect.events.SketchFile;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableSet;

/**
 * The statistics of the copy-on-write tables: a lag step runs the statistics step on the head,
 * unless a final change set is pending, whose statistics are then counted from its staged files.
 */
class CopyOnWriteFinalStatistics {

  private final IcebergSinkConfig config;
  private final StatisticsStep step;
  private final StatisticsHealth health;
  private final StatisticsLag copyOnWriteLag;
  private final BooleanSupplier stopped;

  CopyOnWriteFinalStatistics(
      IcebergSinkConfig config,
      StatisticsStep step,
      StatisticsHealth health,
      StatisticsLag copyOnWriteLag,
      BooleanSupplier stopped) {
    this.config = config;
    this.step = step;
    this.health = health;
    this.copyOnWriteLag = copyOnWriteLag;
    this.stopped = stopped;
  }

  /**
   * Runs, under the state's lock, the recount of the pending final change set, or else the step on
   * the head. The pending change set is dropped once its step ended other than FAILED or STOPPED.
   */
  StatisticsStep.Result lagStepOrRecount(TableDrainState state, Table table, UUID commitId) {
    TableIdentifier identifier = state.tableReference.identifier();
    state.lock.lock();
    try {
      StatisticsStepInput.Builder input =
          StatisticsStepInput.builder()
              .table(table)
              .identifier(identifier)
              .commitId(commitId)
              .stopped(stopped)
              .config(config)
              .tableConfig(config.tableConfig(identifier.toString()))
              .health(health);
      TableDrainState.PendingFinal pending = state.pendingFinal;
      if (pending == null) {
        return step.run(input.build());
      }

      // The final snapshot and the slices of its change set are the connector's own: their rows
      // are counted from the staged files, with the change set's sketch when it has a single one.
      SketchFile sketch =
          pending.manifest.sketchFiles().size() == 1 ? pending.manifest.sketchFiles().get(0) : null;
      StatisticsStep.Result result =
          step.run(
              input
                  .snapshotId(pending.snapshotId)
                  .ownSnapshotIds(ImmutableSet.of(pending.snapshotId))
                  .ownChangeSetIds(ImmutableSet.of(pending.changeSetId.toString()))
                  .answers(
                      ImmutableList.of(
                          StatisticsAnswer.ofStagedFiles(
                              pending.snapshotId, pending.manifest.stagedFiles(), sketch)))
                  .keepSketchesOnFailure(true)
                  .build());
      if (result.outcome() != StatisticsStep.Outcome.FAILED
          && result.outcome() != StatisticsStep.Outcome.STOPPED) {
        state.pendingFinal = null;
      }

      return result;
    } finally {
      state.lock.unlock();
    }
  }

  /** Enters the table into the copy-on-write lag before the error propagates. */
  void enterLagBeforeRethrow(TableIdentifier identifier, Error error) {
    try {
      copyOnWriteLag.enter(identifier);
    } catch (RuntimeException e) {
      // The error is what propagates, so a failed entry is attached to it.
      error.addSuppressed(e);
    }
  }
}
