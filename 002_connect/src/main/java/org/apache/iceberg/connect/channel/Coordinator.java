/*
 * Commits each cycle's written data files table by table and drives the tables' statistics through
 * a shared queue, lag, health tracker and thread pool. The constructor picks one of two wirings
 * from copyOnWrite: copy-on-write adds a drain registry, a lag-step runner and a change-set-based
 * cleanup source, while the other mode enters tables into the lag at each commit and cleans
 * through the queue. commit runs in a fixed order: append files and enqueue a statistics task per
 * table, visit the lag and the health re-checks, then delete old unreachable staging files. stop
 * sets a volatile flag that the background work reads through the stopped supplier.
 */
package org.apache.iceberg.connect.channel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.iceberg.AppendFiles;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.TableSinkConfig;
import org.apache.iceberg.connect.data.DataFilesResult;
import org.apache.iceberg.connect.data.NdvChain;
import org.apache.iceberg.connect.data.RecordWriteResult;
import org.apache.iceberg.connect.data.SinkWriterResult;
import org.apache.iceberg.connect.data.StatisticsAnswer;
import org.apache.iceberg.connect.data.StatisticsHealth;
import org.apache.iceberg.connect.data.StatisticsStep;
import org.apache.iceberg.connect.data.copyonwrite.StagingOrphanCleaner;
import org.apache.iceberg.connect.events.TableReference;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableSet;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.apache.iceberg.util.SnapshotUtil;
import org.apache.kafka.common.metrics.PluginMetrics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Commits the written data files of each cycle and keeps the tables' statistics: a step per
 * commit, the statistics lag, health metrics and the staging cleanup.
 */
public class Coordinator {

  private static final Logger LOG = LoggerFactory.getLogger(Coordinator.class);
  /** Unreachable staging files older than this are deleted. */
  static final long ORPHAN_TTL_MS = TimeUnit.HOURS.toMillis(1);
  private static final long RECHECK_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10);

  private final Catalog catalog;
  private final IcebergSinkConfig config;
  /**
   * Sized to commitThreads and shared by the statistics queue and, in copy-on-write, the lag-step
   * runner; stop interrupts it.
   */
  private final ExecutorService pool;
  private final StatisticsHealth health = new StatisticsHealth(RECHECK_INTERVAL_MS);
  private final StatisticsLag lag = new StatisticsLag();
  private final StatisticsLagStepLimiter limiter;
  private final StatisticsLagChecker checker;
  private final StatisticsStepQueue queue;
  private final StatisticsMetrics metrics = new StatisticsMetrics();
  private final StagingCleanupSource cleanupSource;
  // copy-on-write only
  private final TableDrainRegistry drains;
  private final CopyOnWriteLagStepRunner runner;
  /**
   * Volatile because pool threads read it through the this::stopped suppliers while stop writes it
   * from the task thread.
   */
  private volatile boolean stopped = false;

  public Coordinator(Catalog catalog, IcebergSinkConfig config, PluginMetrics pluginMetrics) {
    this.catalog = catalog;
    this.config = config;
    this.pool = Executors.newFixedThreadPool(config.commitThreads());
    // Given the same count as the pool, so admitted lag steps can be measured against the pool's
    // size.
    this.limiter = new StatisticsLagStepLimiter(config.commitThreads());
    this.checker = new StatisticsLagChecker(catalog, config, lag, health);
    StatisticsStep step = new StatisticsStep();
    // Parsing into a Set merges names listed twice.
    Set<TableIdentifier> tables =
        config.tables().stream().map(TableIdentifier::parse).collect(Collectors.toSet());
    // Only tables whose statistics are enabled, globally and for the table, enter the lag at
    // startup.
    lag.enterAtStartup(
        tables.stream()
            .filter(id -> config.tableConfig(id.toString()).statisticsEnabled())
            .collect(Collectors.toList()));

    if (config.copyOnWrite()) {
      this.queue =
          new StatisticsStepQueue(
              pool, catalog, config, step, health, this::stopped,
              StatisticsStepQueue.tailOutcome(lag));
      // Only built in copy-on-write mode; the null set in the other branch is what commitTable and
      // visitLag test to pick their path.
      this.drains = new TableDrainRegistry(tables);
      // The runner receives a test for whether the queue already holds a task for the table, plus
      // the stop flag.
      this.runner =
          new CopyOnWriteLagStepRunner(
              catalog, config, pool, drains, lag, health,
              new CopyOnWriteFinalStatistics(config, step, health, lag, this::stopped),
              ref -> queue.hasTask(ref.identifier()),
              this::stopped);
      // Cleanup here also learns which sketch locations queued tasks still use, through the queue.
      this.cleanupSource =
          new CopyOnWriteStagingCleanupSource(
              config, new ChangeSetStore(), drains.view(), catalog::loadTable,
              ref -> queue.inFlightSketchLocations(ref.identifier()));
    } else {
      this.queue =
          new StatisticsStepQueue(
              pool, catalog, config, step, health, this::stopped,
              StatisticsStepQueue.standaloneOutcome(lag));
      this.drains = null;
      this.runner = null;
      // In this mode the cleanup source reads the queue directly.
      this.cleanupSource = new MergeOnReadStagingCleanupSource(catalog, config, queue);
    }

    // Registered after every field is set, so the metrics never see a half-built coordinator.
    metrics.register(pluginMetrics);
    metrics.attach(health);
  }

  private boolean stopped() {
    return stopped;
  }

  /** One commit cycle: append the data files, step the statistics, visit the lag, clean. */
  public void commit(UUID commitId, SinkWriterResult result) {
    // Linked so tables are committed in the order they first appear in the writer results; results
    // of any kind other than DATA_FILES are skipped.
    Map<TableIdentifier, List<DataFilesResult>> byTable = Maps.newLinkedHashMap();
    for (RecordWriteResult written : result.writerResults()) {
      if (written.kind() == RecordWriteResult.Kind.DATA_FILES) {
        byTable
            .computeIfAbsent(written.tableReference().identifier(), id -> Lists.newArrayList())
            .add((DataFilesResult) written);
      }
    }

    // Holds only tables that got a new snapshot this cycle; visitLag relies on that to tell them
    // apart.
    Map<TableIdentifier, Table> committed = Maps.newHashMap();
    byTable.forEach(
        (id, written) -> {
          Table table = commitTable(id, written, commitId);
          if (table != null) {
            committed.put(id, table);
          }
        });

    visitLag(commitId, committed);
    cleanStaging();
  }

  private Table commitTable(TableIdentifier id, List<DataFilesResult> written, UUID commitId) {
    List<DataFile> files =
        written.stream().flatMap(w -> w.dataFiles().stream()).collect(Collectors.toList());
    // With no files there is no commit and no snapshot, so the table stays out of the committed
    // map.
    if (files.isEmpty()) {
      return null;
    }

    Table table = catalog.loadTable(id);
    TableReference ref = TableReference.of(catalog.name(), id, table.uuid());
    TableDrainState state = null;
    // In copy-on-write mode a drain state that is stopped, for instance by
    // stopIfSecondNameOfSameTable, makes the table skip this cycle.
    if (drains != null) {
      state = drains.getOrCreate(ref);
      drains.stopIfSecondNameOfSameTable(state);
      if (state.stopped()) {
        return null;
      }
    }

    TableSinkConfig tableConfig = config.tableConfig(id.toString());
    String branch = tableConfig.commitBranch();
    AppendFiles append = table.newAppend();
    // A null branch leaves the append on main.
    if (branch != null) {
      append.toBranch(branch);
    }
    files.forEach(append::appendFile);
    if (tableConfig.statisticsEnabled()) {
      // Sets a summary property on the new snapshot, marking it as written with statistics
      // enabled.
      append.set(NdvChain.STATISTICS_ENABLED_PROP, "true");
    }
    append.commit();
    // The snapshot id is read from the branch head right after the commit.
    Snapshot snapshot = SnapshotUtil.latestSnapshot(table, branch);
    LOG.info(
        "Committed {} data file(s) to table {} in snapshot {}",
        files.size(), id, snapshot.snapshotId());

    if (state != null) {
      // Bound under the state's lock, the same lock CopyOnWriteFinalStatistics holds while it runs
      // a step for this state.
      state.lock.lock();
      try {
        state.bindTable(table, config);
      } finally {
        state.lock.unlock();
      }
    }

    if (tableConfig.statisticsEnabled()) {
      long snapshotId = snapshot.snapshotId();
      // One answer per writer result, all carrying the snapshot id just committed.
      List<StatisticsAnswer> answers =
          written.stream()
              .map(w -> StatisticsAnswer.ofDataFiles(snapshotId, w.dataFiles(), w.sketchFile()))
              .collect(Collectors.toList());
      queue.rememberTable(id, table);
      // Only outside copy-on-write mode does each commit enter the table into the lag here.
      if (drains == null) {
        lag.enter(id);
      }
      // The task names only the new snapshot as its own, and takes the lag token after any entry
      // above.
      queue.enqueue(
          new StatisticsStepTask(
              ref, table, snapshotId, commitId, ImmutableSet.of(snapshotId), lag.token(id),
              answers));
    }
    return table;
  }

  /** Visits the tables of the statistics lag and of the health re-checks. */
  private void visitLag(UUID commitId, Map<TableIdentifier, Table> committed) {
    // Copy-on-write: tables committed this cycle already have a task queued, so only the other
    // pending tables get a commit without responses. The return skips the merge-on-read path.
    if (runner != null) {
      Set<TableReference> pending = Sets.newLinkedHashSet();
      runner.addTables(pending);
      for (TableReference ref : pending) {
        TableIdentifier id = ref.identifier();
        if (!committed.containsKey(id)) {
          runner.commitWithoutResponses(
              new TableCommitRequest(ref, commitId), null, lag.token(id), health.version(id));
        }
      }
      return;
    }

    // Admission is bounded by the limiter's free slots.
    lag.admit(limiter.freeSlots(), limiter::inFlight);
    Set<TableIdentifier> visits = Sets.newLinkedHashSet(lag.tables());
    // Adds at most half the commit threads in re-checks, at least one: 8 threads give 4, and 1
    // thread gives max(1, 0) = 1.
    visits.addAll(health.assignRechecks(Math.max(1, config.commitThreads() / 2)));
    StatisticsLagChecker.Committer committer =
        new StatisticsLagChecker.Committer() {
          @Override
          public void tableGone(TableIdentifier id) {
            queue.forgetTable(id);
          }

          @Override
          public boolean mayCheck(TableIdentifier id, Table table) {
            // A table with a queued task is not checked, so two steps for one table are never in
            // the queue at once.
            return !queue.hasTask(id);
          }

          @Override
          public void setLagStep(TableCommitRequest request, Table table) {
            queue.enqueueLagStep(request.tableReference(), request.commitId(), limiter, lag);
          }
        };
    // committed.get returns null for tables not committed in this cycle.
    for (TableIdentifier id : visits) {
      checker.visit(
          new TableCommitRequest(TableReference.of(catalog.name(), id), commitId),
          committed.get(id), lag.token(id), health.version(id), committer);
    }
  }

  /** Deletes the unreachable staging files older than {@link #ORPHAN_TTL_MS}. */
  private void cleanStaging() {
    for (TableReference ref : cleanupSource.tables()) {
      // Each table is cleaned in its own try, so one failure is logged and the others still run.
      try {
        CleanupTarget target = cleanupSource.snapshot(ref);
        if (target == null) {
          continue;
        }
        Table table = cleanupSource.load(ref.identifier());
        ReachableFileSet files = target.reachable();
        // Persisted reachable files are added before listing; otherwise files the table still
        // reaches could be taken as orphans.
        cleanupSource.addPersistedReachable(table, target, files);
        // A file is deleted only if it is unreachable and older than ORPHAN_TTL_MS (one hour) at
        // the current time, and the stop flag is passed through so the scan can end early.
        StagingOrphanCleaner.cleanOrphans(
            table.io(), target.cleanupPrefix(), files.live(), files.anchors(), ORPHAN_TTL_MS,
            System.currentTimeMillis(), this::stopped);
      } catch (RuntimeException e) {
        LOG.warn("Cannot clean the staging files of table {}", ref.identifier(), e);
      }
    }
  }

  public void stop() {
    // The flag is set first so running tasks see it before the queue stops and the pool threads
    // are interrupted; metrics detach from health before unregistering.
    stopped = true;
    queue.stop();
    pool.shutdownNow();
    metrics.detach(health);
    metrics.unregister();
  }
}
