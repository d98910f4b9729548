package org.apache.iceberg.connect.data;

import java.util.Map;
import java.util.Set;

import org.apache.iceberg.PartitionStatisticsFile;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.StatisticsFile;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.relocated.com.google.common.base.MoreObjects;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.apache.iceberg.util.SnapshotUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The per-commit statistics step: decides what the snapshot needs, computes the NDV and the
 * partition statistics, writes the NDV Puffin file, and one metadata commit records whatever was
 * written; the NDV health transition is applied afterwards.
 *
 * <p>The commit rechecks metadata freshly: records that appeared for the snapshot during the step
 * are not replaced.
 */
public class StatisticsStep {

  private static final Logger LOG = LoggerFactory.getLogger(StatisticsStep.class);

  private final Logger log;
  private final PartitionStatisticsWriter partitionStatistics;

  /** Outcomes of one statistics step. */
  public enum Outcome {
    /** Statistics records were committed. */
    WRITTEN,
    /** Nothing needed to be written. */
    NOT_NEEDED,
    /** The NDV computation reached a final verdict without anything to write. */
    FINAL,
    /** The snapshot is a copy-on-write rewrite; the step is deferred. */
    DEFERRED,
    /** A computation or the commit failed. */
    FAILED,
    /** The snapshot is gone. */
    SNAPSHOT_GONE,
    /** The table is gone; its health entry was removed. */
    TABLE_GONE,
    /** The step was stopped. */
    STOPPED
  }

  public StatisticsStep() {
    this(LOG);
  }

  StatisticsStep(Logger log) {
    this.log = log;
    this.partitionStatistics = new PartitionStatisticsWriter(log);
  }

  /**
   * Runs one statistics step. A runtime or linkage failure is turned into a {@link
   * Outcome#FAILED} result with {@link Result#failure()} set, so the caller can keep going.
   */
  public Result run(StatisticsStepInput input) {
    return new Execution(input).run();
  }

  /** The outcome of a step; {@code failure} is set exactly when the outcome is FAILED. */
  public static final class Result {
    private final Outcome outcome;
    private final Throwable failure;

    public Result(Outcome outcome, Throwable failure) {
      Preconditions.checkArgument(outcome != null, "Invalid outcome: null");
      Preconditions.checkArgument(
          (outcome == Outcome.FAILED) == (failure != null),
          "Invalid failure for outcome %s: %s",
          outcome,
          failure);
      this.outcome = outcome;
      this.failure = failure;
    }

    public Outcome outcome() {
      return outcome;
    }

    /** The failure behind a FAILED outcome, else null. */
    public Throwable failure() {
      return failure;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("outcome", outcome)
          .add("failure", failure)
          .toString();
    }
  }

  /** One step's mutable state over one table. */
  private final class Execution {
    private final StatisticsStepInput input;
    private final Table table;
    private final TableIdentifier identifier;
    private final StepFileTracker files;

    private Long snapshotId = null;
    private Throwable failure = null;
    private boolean kindFailed = false;

    private NdvResult ndv = null;
    private StatisticsFile ndvFile = null;
    private boolean ndvAppeared = false;
    private PartitionStatisticsFile partitionFile = null;

    // the health version under which the step started — the health update's expected version
    private final long healthVersion;

    private boolean ndvCommitted = false;
    private boolean partitionsCommitted = false;

    private Execution(StatisticsStepInput input) {
      this.input = input;
      this.table = input.table();
      this.identifier = input.identifier();
      this.healthVersion = input.health().version(identifier);
      this.files = new StepFileTracker(table, identifier, this::stopped, log);
    }

    private Result run() {
      Outcome result;
      try {
        result = sequence();
      } catch (RuntimeException | LinkageError e) {
        // a thrown exception is treated as a failure — except a stop, which the outcome reports
        result = stopped() ? Outcome.STOPPED : Outcome.FAILED;
        if (result == Outcome.FAILED) {
          fail(e);
        } else {
          log.debug(
              "Statistics step of table {} stopped with an exception", identifier, e);
        }
      }

      // After a stop nothing is deleted, neither the step's created files nor the intermediate
      // sketches.
      if (result != Outcome.STOPPED) {
        files.deleteCreated();
        // Sketches survive only a FAILED outcome with keepSketchesOnFailure set. Every other
        // non-stopped outcome deletes them.
        if (result != Outcome.FAILED || !input.keepSketchesOnFailure()) {
          deleteIntermediateFiles();
        }
      }

      logOutcome(result);
      // Result requires a failure for FAILED, so a placeholder is supplied when none was recorded.
      return result == Outcome.FAILED
          ? new Result(
              result, failure != null ? failure : new IllegalStateException("Statistics step failed"))
          : new Result(result, null);
    }

    private Outcome sequence() {
      if (stopped()) {
        return Outcome.STOPPED;
      }

      Outcome early = resolveSnapshot();
      if (early != null) {
        return early;
      }

      // Evaluated after resolveSnapshot's refresh, so a record that already exists skips that kind
      // entirely.
      boolean computeNdv = !StatisticsRecords.hasNdv(table, snapshotId);
      boolean computePartitions = partitionStatisticsNeeded();
      if (!computeNdv && !computePartitions) {
        return Outcome.NOT_NEEDED;
      }

      // computeNdv returns false only on a stop. An NDV error still lets partition statistics be
      // computed and committed.
      if (computeNdv && !computeNdv()) {
        return Outcome.STOPPED;
      }

      if (computePartitions) {
        if (stopped()) {
          return Outcome.STOPPED;
        }

        computePartitionStatistics();
      }

      if (stopped()) {
        return Outcome.STOPPED;
      }

      // Writes only when the NDV result holds blobs. A failed write marks the NDV kind failed but
      // does not drop the partition file.
      writeNdvFile();
      return recheckAndCommit();
    }

    /** Refreshes the metadata and resolves the snapshot the verdict is about, or an early exit. */
    private Outcome resolveSnapshot() {
      try {
        table.refresh();
      } catch (NoSuchTableException e) {
        // The stop check comes first, so a refresh failing during shutdown does not remove the
        // table's health entry.
        if (stopped()) {
          // a refresh racing a stop is not table-gone
          log.debug("Refresh of table {} stopped", identifier, e);
          return Outcome.STOPPED;
        }

        log.debug("Table {} is gone", identifier, e);
        input.health().remove(identifier);
        return Outcome.TABLE_GONE;
      }

      // An explicit snapshot skips the copy-on-write check. Only the branch head is tested for it.
      if (input.snapshotId() != null) {
        snapshotId = input.snapshotId();
        if (table.snapshot(snapshotId) == null) {
          return Outcome.SNAPSHOT_GONE;
        }
      } else {
        Snapshot head = SnapshotUtil.latestSnapshot(table, input.tableConfig().commitBranch());
        // An empty branch has nothing to cover.
        if (head == null) {
          return Outcome.NOT_NEEDED;
        }

        snapshotId = head.snapshotId();
        Map<String, String> summary = head.summary();
        if (summary != null
            && summary.containsKey("kafka.connect.copy-on-write.change-set-id")) {
          // a copy-on-write rewrite is deferred
          return Outcome.DEFERRED;
        }
      }

      return null;
    }

    private boolean computeNdv() {
      ndv =
          NdvComputation.compute(
              identifier,
              table,
              snapshotId,
              input.ownSnapshotIds(),
              input.ownChangeSetIds(),
              input.answers(),
              input.config(),
              input.tableConfig(),
              this::stopped);
      if (ndv.kind() == NdvResult.Kind.STOPPED) {
        return false;
      }

      if (ndv.kind() == NdvResult.Kind.ERROR) {
        kindFailed(
            ndv.failure() != null
                ? ndv.failure()
                : new IllegalStateException("Cannot calculate the NDV of snapshot " + snapshotId));
      }

      return true;
    }

    private boolean partitionStatisticsNeeded() {
      return partitionStatistics.needed(identifier, table, snapshotId, input.tableConfig());
    }

    private void computePartitionStatistics() {
      PartitionStatisticsWriter.Computed computed =
          partitionStatistics.compute(identifier, table, snapshotId, this::stopped);
      if (computed.failure() != null) {
        kindFailed(computed.failure());
      } else if (computed.file() != null) {
        partitionFile = computed.file();
        files.add(computed.file().path());
      }
    }

    private void writeNdvFile() {
      if (ndv == null || ndv.kind() != NdvResult.Kind.BLOBS) {
        return;
      }

      // the callback registers the file's location with the tracker
      String location = NdvComputation.fileLocation(table, snapshotId, input.commitId());
      try {
        ndvFile =
            NdvComputation.writeFile(
                table, snapshotId, input.commitId(), ndv.blobs(), () -> files.add(location));
      } catch (RuntimeException | LinkageError e) {
        // Rethrowing on a stop lets run() report STOPPED instead of a failed NDV kind.
        if (stopped()) {
          throw e;
        }

        // a write failure fails the NDV kind
        kindFailed(e);
      }
    }

    /**
     * Refreshes the metadata just before the commit: records that appeared for the snapshot in the
     * meantime are not replaced.
     */
    private Outcome recheckAndCommit() {
      boolean writeNdv = ndvFile != null;
      boolean writePartitions = partitionFile != null;

      // The refresh runs only when a file was produced. Otherwise nothing is committed and only
      // the health transition is considered.
      if (writeNdv || writePartitions) {
        table.refresh();
        if (table.snapshot(snapshotId) == null) {
          return Outcome.SNAPSHOT_GONE;
        }

        if (writeNdv && StatisticsRecords.hasNdv(table, snapshotId)) {
          log.debug(
              "NDV statistics of table {} at snapshot {} appeared during the step, not replaced",
              identifier,
              snapshotId);
          writeNdv = false;
          // Recorded so applyHealth skips the transition: the NDV found in metadata was not
          // computed by this step.
          ndvAppeared = true;
        }

        if (writePartitions && StatisticsRecords.hasPartitionStatistics(table, snapshotId)) {
          log.debug(
              "Partition statistics of table {} at snapshot {} appeared during the step, not replaced",
              identifier,
              snapshotId);
          writePartitions = false;
        }
      }

      // If both kinds appeared meanwhile, no commit is made and the outcome comes from the
      // computed results alone.
      if (writeNdv || writePartitions) {
        Outcome commitResult = commit(writeNdv, writePartitions);
        if (commitResult != null) {
          return commitResult;
        }
      }

      applyHealth();
      return outcome();
    }

    private Outcome commit(boolean writeNdv, boolean writePartitions) {
      StatisticsCommit commit =
          new StatisticsCommit(table, identifier, snapshotId, files, this::stopped, log);
      StatisticsCommit.Status status =
          commit.commit(
              writeNdv ? ndvFile : null,
              writePartitions ? partitionFile : null,
              input.config().statisticsRetainSnapshots());
      switch (status) {
        case STOPPED:
          return Outcome.STOPPED;
        case FAILED:
          fail(commit.failure());
          return Outcome.FAILED;
        // Every status other than STOPPED and FAILED counts as committed for exactly the kinds
        // passed in.
        default:
          this.ndvCommitted = writeNdv;
          this.partitionsCommitted = writePartitions;
          return null;
      }
    }

    /**
     * Applies the NDV transition to the health cache under the version read at the start of the
     * step. Skipped when the NDV was not computed, failed, was stopped, appeared during the step,
     * or its blobs were not committed.
     */
    private void applyHealth() {
      if (ndv == null || ndvAppeared) {
        return;
      }

      NdvResult.Kind kind = ndv.kind();
      if (kind == NdvResult.Kind.ERROR || kind == NdvResult.Kind.STOPPED) {
        return;
      }

      // blobs count only once committed
      if (kind == NdvResult.Kind.BLOBS && !ndvCommitted) {
        return;
      }

      HealthTransition transition = ndv.transition();
      StatisticsHealth.Flags previous =
          input.health().updateUnlessRemoved(identifier, healthVersion, transition);
      if (previous == null) {
        log.debug(
            "Health of table {} removed during the step, the NDV transition is not applied",
            identifier);
        return;
      }

      StatisticsHealth.Flags updated = transition.apply(previous);
      StatisticsHealth.logTransitions(log, identifier, snapshotId, previous, updated, transition.details());
    }

    private Outcome outcome() {
      // A failed kind wins over a successful write. Example: partition statistics committed but
      // NDV errored gives FAILED.
      if (kindFailed) {
        return Outcome.FAILED;
      }

      if (ndvCommitted || partitionsCommitted) {
        return Outcome.WRITTEN;
      }

      return ndv != null && isFinal(ndv.kind()) ? Outcome.FINAL : Outcome.NOT_NEEDED;
    }

    /** Deletes the intermediate sketch files named by the answers. */
    private void deleteIntermediateFiles() {
      Set<String> locations = Sets.newLinkedHashSet();
      for (StatisticsAnswer answer : input.answers()) {
        if (answer.sketchFile() != null) {
          locations.add(answer.sketchFile().location());
        }
      }

      IntermediateSketchSet.delete(
          table.io(), locations, identifier, this::stopped, log);
    }

    private void logOutcome(Outcome result) {
      if (result == Outcome.WRITTEN) {
        log.info(
            "Committed statistics of table {} at snapshot {}: {} NDV blobs in {}, partition statistics {}; {} files, {} bytes read to recount",
            identifier,
            snapshotId,
            ndvCommitted ? ndvFile.blobMetadata().size() : 0,
            ndvCommitted ? ndvFile.path() : "none",
            partitionsCommitted ? partitionFile.path() : "none",
            ndv == null ? 0L : ndv.filesRead(),
            ndv == null ? 0L : ndv.bytesRead());
      } else {
        log.debug("Statistics step of table {} at snapshot {}: {}", identifier, snapshotId, result);
      }
    }

    private void kindFailed(Throwable throwable) {
      this.kindFailed = true;
      fail(throwable);
    }

    private void fail(Throwable throwable) {
      // The first failure stays the cause, and later ones are attached as suppressed. The identity
      // check avoids self-suppression, which Throwable rejects.
      if (failure == null) {
        failure = throwable;
      } else if (failure != throwable) {
        failure.addSuppressed(throwable);
      }
    }

    private boolean stopped() {
      // Interruption also counts as a stop. isInterrupted does not clear the thread's flag.
      return input.stopped().getAsBoolean() || Thread.currentThread().isInterrupted();
    }
  }

  /** NDV kinds that settle the snapshot without blobs to write. */
  private static boolean isFinal(NdvResult.Kind kind) {
    // These kinds yield FINAL only when nothing was committed and no kind failed.
    return kind == NdvResult.Kind.NO_BLOBS
        || kind == NdvResult.Kind.OVER_LIMIT
        || kind == NdvResult.Kind.MISSING_BASELINE;
  }
}
