package org.apache.iceberg.connect.channel;

import java.util.Map;
import java.util.function.Consumer;

import org.apache.iceberg.Partitioning;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.TableSinkConfig;
import org.apache.iceberg.connect.data.HealthTransition;
import org.apache.iceberg.connect.data.StatisticsColumns;
import org.apache.iceberg.connect.data.StatisticsHealth;
import org.apache.iceberg.connect.data.StatisticsRecords;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.util.SnapshotUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides what happens to a visited table of the statistics lag: it leaves the lag, stays in it
 * without a step, or gets its statistics step placed. Every check also evaluates the statistics
 * health of the table's head.
 *
 * <p>A table without a head, or whose head has statistics of every configured kind, leaves the
 * lag; a head that is an intermediate copy-on-write slice keeps the table in the lag without a
 * step; any other table is verified and gets its step when admitted. A table that cannot be loaded
 * leaves the lag when it does not exist and stays in it otherwise.
 */
class StatisticsLagChecker {

  /** Callbacks to the caller of the checks. */
  interface Committer {
    /** Called when the table turned out to be gone. */
    void tableGone(TableIdentifier identifier);

    /** Whether the table may be checked. */
    boolean mayCheck(TableIdentifier identifier, Table table);

    /** Place the statistics step of the table. */
    void setLagStep(TableCommitRequest request, Table table);
  }

  /** The result of the quick head check. */
  enum QuickCheck {
    /** The table left the lag. */
    REMOVED,

    /** The table stays in the lag without a step. */
    KEPT,

    /** The table was verified and is a step candidate. */
    VERIFIED
  }

  private static final Logger LOG = LoggerFactory.getLogger(StatisticsLagChecker.class);

  private final Catalog catalog;
  private final IcebergSinkConfig config;
  private final StatisticsLag lag;
  private final StatisticsHealth health;

  StatisticsLagChecker(
      Catalog catalog, IcebergSinkConfig config, StatisticsLag lag, StatisticsHealth health) {
    this.catalog = catalog;
    this.config = config;
    this.lag = lag;
    this.health = health;
  }

  /**
   * Visit a table: check its lag entry when it has one, else re-check its statistics health when a
   * re-check is due.
   */
  void visit(
      TableCommitRequest request,
      Table loaded,
      long lagToken,
      long healthVersion,
      Committer committer) {
    TableIdentifier identifier = request.tableReference().identifier();
    try {
      // A zero token means the table has no lag entry, so only its health is looked at.
      if (lagToken != 0) {
        visitLag(request, loaded, lagToken, healthVersion, committer);

      } else {
        if (health.takeRecheck(identifier)) {
          recheck(identifier, healthVersion, committer::tableGone);
        }
      }
    } catch (RuntimeException e) {
      // A failing check is only logged and never reaches the caller.
      LOG.warn("Cannot check the statistics lag of table {}", identifier, e);
    }
  }

  /** Check the lag of an already loaded table, taking its admission. */
  void visitLoaded(
      TableCommitRequest request,
      Table table,
      long lagToken,
      long healthVersion,
      Committer committer) {
    TableIdentifier identifier = request.tableReference().identifier();
    try {
      // The table is already loaded, so a verified table without an admission is still
      // quick-checked. This evaluates its health and may remove it.
      checkLag(request, table, lagToken, healthVersion, lag.takeAdmission(identifier), committer);

    } catch (RuntimeException e) {
      LOG.warn("Cannot check the statistics lag of table {}", identifier, e);
    }
  }

  /** Check a lag entry, loading the table when it was not given. */
  private void visitLag(
      TableCommitRequest request,
      Table loaded,
      long lagToken,
      long healthVersion,
      Committer committer) {
    TableIdentifier identifier = request.tableReference().identifier();
    // The admission is taken before any early return. A table that then cannot be loaded or
    // checked loses it for this cycle.
    boolean admitted = lag.takeAdmission(identifier);
    // a verified table without an admission is not worth a catalog load
    if (!admitted && lag.isVerified(identifier)) {
      // An unverified table is loaded even without an admission, so that it can be verified or
      // leave the lag.
      return;
    }

    Table table =
        loaded != null
            ? loaded
            : loadTable(identifier, lagToken, committer::tableGone);

    if (table == null || !committer.mayCheck(identifier, table)) {
      // the table could not be loaded, or may not be checked
      return;
    }

    checkLag(request, table, lagToken, healthVersion, admitted, committer);
  }

  /** Quick-check the table and place its step when verified and admitted. */
  private void checkLag(
      TableCommitRequest request,
      Table table,
      long lagToken,
      long healthVersion,
      boolean admitted,
      Committer committer) {
    TableIdentifier identifier = request.tableReference().identifier();
    // A verified table that was not admitted keeps its entry and can be admitted in a later cycle.
    if (quickCheck(identifier, table, lagToken, healthVersion) == QuickCheck.VERIFIED && admitted) {
      committer.setLagStep(request, table);
    }
  }

  /**
   * Load the table of a lag entry. Returns null when the table is gone, which removes the entry,
   * or when it cannot be loaded, which counts a failure of the entry.
   */
  Table loadTable(
      TableIdentifier identifier, long lagToken, Consumer<TableIdentifier> tableGone) {
    try {
      return catalog.loadTable(identifier);

    } catch (NoSuchTableException e) {
      // the token pins the read entry - a re-entered table is not dropped
      LOG.debug("Table {} of the statistics lag is gone, it leaves the lag", identifier, e);
      // The health state is dropped and the callback runs even when the token no longer matches.
      lag.removeIfToken(identifier, lagToken);
      health.remove(identifier);
      tableGone.accept(identifier);

      return null;

    } catch (RuntimeException e) {
      // True only for the first failure of an existing entry. Later failures, or an entry already
      // gone, log at debug.
      if (lag.recordFailure(identifier)) {
        LOG.warn(
            "Cannot load table {} of the statistics lag, it stays in the lag and is "
                + "tried again in a later commit cycle",
            identifier,
            e);
      } else {
        LOG.debug(
            "Cannot load table {} of the statistics lag again, it stays in the lag",
            identifier,
            e);
      }
      // the entry stays in the lag
      return null;
    }
  }

  /** Evaluate the quick checks over the loaded table and update its lag entry. */
  QuickCheck quickCheck(
      TableIdentifier identifier, Table table, long lagToken, long healthVersion) {
    TableSinkConfig tableConfig = config.tableConfig(identifier.toString());
    String branch = tableConfig.commitBranch();

    // evaluate the current head even when the table leaves the lag below
    evaluate(identifier, table, tableConfig, healthVersion);

    // The head is the latest snapshot of the configured commit branch. It is null when that branch
    // has no snapshot.
    Snapshot head = SnapshotUtil.latestSnapshot(table, branch);
    if (head == null) {
      LOG.debug("Table {} has no head, it leaves the statistics lag", identifier);
      lag.removeIfToken(identifier, lagToken);

      return QuickCheck.REMOVED;
    }

    Map<String, String> summary = head.summary();
    // A KEPT table is neither verified nor removed, so its entry stays as it was.
    if (summary != null && summary.containsKey("kafka.connect.copy-on-write.change-set-id")) {
      // an intermediate copy-on-write slice gets no step, the table stays in the lag
      LOG.debug(
          "Head {} of table {} is an intermediate slice of copy-on-write, the table stays in "
              + "the statistics lag without a step",
          head.snapshotId(),
          identifier);

      return QuickCheck.KEPT;
    }

    // Verification is reached only after both removal conditions fail.
    if (hasEveryKindOn(identifier, table, head, tableConfig)) {
      LOG.debug(
          "Head {} of table {} has statistics of every kind on, the table leaves the "
              + "statistics lag without a step",
          head.snapshotId(),
          identifier);
      lag.removeIfToken(identifier, lagToken);

      return QuickCheck.REMOVED;
    }

    // the table becomes a step candidate
    lag.markVerified(identifier);

    return QuickCheck.VERIFIED;
  }

  /** Re-check the statistics health of a table without touching its lag entry. */
  void recheck(TableIdentifier identifier, long healthVersion, Consumer<TableIdentifier> tableGone) {
    Table table;
    try {
      table = catalog.loadTable(identifier);
    } catch (NoSuchTableException e) {
      LOG.debug("Table {} to re-check the statistics health of is gone", identifier, e);
      health.remove(identifier);
      tableGone.accept(identifier);
      return;
    } catch (RuntimeException e) {
      // a failed load only skips this re-check
      LOG.debug("Cannot load table {} to re-check its statistics health", identifier, e);
      return;
    }

    evaluate(identifier, table, config.tableConfig(identifier.toString()), healthVersion);
  }

  private void evaluate(
      TableIdentifier identifier,
      Table table,
      TableSinkConfig tableConfig,
      long healthVersion) {
    try {
      String branch = tableConfig.commitBranch();
      HealthTransition transition =
          HealthTransition.fromHead(identifier, table, branch, config, tableConfig);
      // A null result means the health version moved on during the evaluation. The transition is
      // then not applied and nothing is logged.
      StatisticsHealth.Flags previous = health.updateIfUnchanged(identifier, healthVersion, transition);
      if (previous == null) {
        LOG.debug(
            "Statistics health of table {} changed while its head was evaluated, "
                + "the evaluation is dropped",
            identifier);

        return;
      }

      Snapshot head = SnapshotUtil.latestSnapshot(table, branch);
      StatisticsHealth.logTransitions(
          identifier,
          head == null ? null : head.snapshotId(),
          previous,
          transition.apply(previous),
          transition.details());

    } catch (RuntimeException e) {
      // Evaluation errors are swallowed, so the lag decisions in quickCheck still run.
      LOG.warn("Cannot evaluate the statistics health of table {} by its head", identifier, e);
    }
  }

  /**
   * Whether the head has every configured kind of statistics: partition statistics when they are
   * enabled and the table is partitioned, and NDV statistics unless no statistics column resolves.
   */
  private boolean hasEveryKindOn(
      TableIdentifier identifier, Table table, Snapshot head, TableSinkConfig tableConfig) {
    long headId = head.snapshotId();
    boolean partitionsMissing =
        tableConfig.partitionStatsEnabled()
            && Partitioning.isPartitioned(table)
            && !StatisticsRecords.hasPartitionStatistics(table, headId);

    if (partitionsMissing) {
      return false;
    }

    // The schema is the one of the head snapshot, not the current table schema. When no configured
    // column resolves, NDV statistics count as present.
    return StatisticsRecords.hasNdv(table, headId)
        || StatisticsColumns.resolve(
                identifier,
                SnapshotUtil.schemaFor(table, headId),
                tableConfig.statisticsColumns(),
                config.schemaCaseInsensitive())
            .isEmpty();
  }
}
