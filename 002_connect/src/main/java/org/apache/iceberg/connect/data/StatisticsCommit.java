package org.apache.iceberg.connect.data;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.iceberg.HasTableOperations;
import org.apache.iceberg.PartitionStatisticsFile;
import org.apache.iceberg.StatisticsFile;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableOperations;
import org.apache.iceberg.Transaction;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.CleanableFailure;
import org.apache.iceberg.exceptions.CommitStateUnknownException;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.slf4j.Logger;

/**
 * The commit of a statistics build: files are handed over, the computed metadata is committed,
 * and an unknown commit outcome is verified against the committed metadata.
 */
final class StatisticsCommit {
  /**
   * COMMITTED also covers an unknown outcome confirmed by the refreshed metadata. FAILED leaves
   * the exception in failure(). STOPPED records no failure and deletes no files.
   */
  enum Status {
    COMMITTED,
    FAILED,
    STOPPED
  }

  private final Table table;
  private final TableIdentifier identifier;
  private final long snapshotId;
  private final StepFileTracker files;
  private final BooleanSupplier stopped;
  private final Logger log;

  // the failure of the last failed commit
  private RuntimeException failure = null;

  StatisticsCommit(
      Table table,
      TableIdentifier identifier,
      long snapshotId,
      StepFileTracker files,
      BooleanSupplier stopped,
      Logger log) {
    this.table = table;
    this.identifier = identifier;
    this.snapshotId = snapshotId;
    this.files = files;
    this.stopped = stopped;
    this.log = log;
  }

  Status commit(
      StatisticsFile ndvFile,
      PartitionStatisticsFile partitionFile,
      int retainSnapshots) {

    boolean withNdv = ndvFile != null;
    boolean withPartitions = partitionFile != null;

    // The removal plan is limited to the kinds of statistics being written, so a commit without an
    // NDV file removes no NDV records.
    StatisticsRetention.Removal removal =
        StatisticsRetention.plan(table, snapshotId, retainSnapshots)
            .limitedTo(withNdv, withPartitions);

    Transaction transaction = table.newTransaction();
    List<String> handedOver = Lists.newArrayList();

    if (withNdv) {
      transaction.updateStatistics().setStatistics(ndvFile).commit();
      handedOver.add(ndvFile.path());
    }

    if (withPartitions) {
      transaction.updatePartitionStatistics().setPartitionStatistics(partitionFile).commit();
      handedOver.add(partitionFile.path());
    }

    StatisticsRetention.apply(transaction, removal);

    // Stopping here returns before the files are handed over, and nothing has been committed.
    if (stopped()) {
      return Status.STOPPED;
    }

    // hand the files over only right before the commit
    files.handOver(handedOver);

    try {
      transaction.commitTransaction();
    } catch (RuntimeException e) {
      // A stop during the commit wins over classifying the failure: no file is deleted and no
      // failure is recorded.
      if (stopped()) {
        log.debug("Statistics commit of table {} stopped", identifier, e);
        return Status.STOPPED;
      }

      // Only a surely failed commit deletes its files, as no metadata can reference them.
      if (knownFailure(table, e)) {
        failure = e;
        for (String path : handedOver) {
          files.delete(path, "the statistics file of the failed commit");
        }

        return Status.FAILED;
      }

      // a communication failure may have been followed by a successful commit, which must not be
      // cleaned below, as the committed metadata references the files
      if (!confirmed(ndvFile, partitionFile, e)) {
        return unconfirmed(e);
      }
    }

    // Reached after a normal commit and after an unknown outcome that the refreshed metadata
    // confirms.
    deleteRemoved(removal);
    return Status.COMMITTED;
  }

  RuntimeException failure() {
    return failure;
  }

  private Status unconfirmed(RuntimeException unknown) {
    if (stopped()) {
      log.debug("Statistics commit of table {} stopped after an unknown outcome", identifier, unknown);
      return Status.STOPPED;
    }

    // the files of a commit with an unknown outcome are kept, as committed metadata may
    // reference them
    failure = unknown;
    return Status.FAILED;
  }

  // Checks whether a commit with an unknown outcome was applied, by looking for its files in the
  // refreshed table metadata.
  private boolean confirmed(
      StatisticsFile ndvFile,
      PartitionStatisticsFile partitionFile,
      RuntimeException unknown) {
    try {
      table.refresh();
    } catch (RuntimeException e) {
      unknown.addSuppressed(e);
      return false;
    }

    // An NDV file counts only if a record for this snapshot has the same path.
    boolean ndvThere =
        ndvFile != null
            && table.statisticsFiles().stream()
                .anyMatch(file -> file.snapshotId() == snapshotId && file.path().equals(ndvFile.path()));

    boolean partitionsThere =
        partitionFile != null && PartitionStatisticsWriter.isRegistered(table, partitionFile);

    // Both files were set in one transaction, so finding either one means the commit was applied.
    if (!ndvThere && !partitionsThere) {
      return false;
    }

    log.debug(
        "Statistics commit of table {} at snapshot {} had an unknown outcome and is applied",
        identifier,
        snapshotId,
        unknown);

    return true;
  }

  // Deletes files of statistics records removed by the commit, as a best effort.
  private void deleteRemoved(StatisticsRetention.Removal removal) {
    if (removal.isEmpty() || stopped()) {
      return;
    }

    Set<String> paths;
    try {
      table.refresh();
      // A table without table operations fails the cast here and ends in the warning below, so no
      // file is deleted.
      paths = StatisticsRetention.filesToDelete(((HasTableOperations) table).operations().current(), removal);
    } catch (RuntimeException e) {
      if (stopped()) {
        log.debug("Search for the files of the removed statistics records of table {} stopped", identifier, e);
        return;
      }

      log.warn(
          "Cannot find the files of the statistics records removed from table {} at snapshot {}",
          identifier,
          snapshotId,
          e);

      return;
    }

    for (String path : paths) {
      files.delete(path, "the statistics file of a removed record");
    }
  }

  private boolean stopped() {
    return stopped.getAsBoolean();
  }

  // Whether the commit surely failed, so that its files can be deleted.
  private static boolean knownFailure(Table table, RuntimeException failure) {
    // Checked first, so an unknown outcome never counts as a failure even if the exception is also
    // cleanable.
    if (failure instanceof CommitStateUnknownException) {
      return false;
    }

    if (failure instanceof CleanableFailure) {
      return true;
    }

    if (table instanceof HasTableOperations) {
      TableOperations operations = ((HasTableOperations) table).operations();
      // When the operations require strict cleanup, only a CleanableFailure is trusted to mean the
      // commit failed.
      return !operations.requireStrictCleanup();
    }

    // Without table operations the outcome is treated as unknown, and the files are kept.
    return false;
  }
}
