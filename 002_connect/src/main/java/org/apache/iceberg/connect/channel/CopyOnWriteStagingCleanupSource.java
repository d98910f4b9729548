/*
 * Presents a copy-on-write coordinator's staged change files to the staging cleanup task. tables()
 * lists the drain states that have a table and a staging location, and remembers them in ready so
 * that later calls skip the try-lock. snapshot builds a CleanupTarget whose in-memory reachable
 * set comes from the state's change-set manifest, its pending final step and the merge-on-read
 * tail sketches. addPersistedReachable adds the change sets named in the latest connector snapshot
 * summary. Throughout, manifest and staged file locations are added as anchors and sketch files as
 * live.
 */
package org.apache.iceberg.connect.channel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.data.StatisticsRecords;
import org.apache.iceberg.connect.data.copyonwrite.ChangeSetManifest;
import org.apache.iceberg.connect.data.copyonwrite.StagedChangeFileWriter;
import org.apache.iceberg.connect.events.TableReference;
import org.apache.iceberg.exceptions.NotFoundException;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;

/**
 * The view of the staged change files of a copy-on-write coordinator for the staging cleanup task.
 *
 * <p>Each table state is read under its own lock, taken with a try-lock so that a busy state is
 * skipped instead of waited on.
 */
final class CopyOnWriteStagingCleanupSource implements StagingCleanupSource {

  private final IcebergSinkConfig config;
  private final ChangeSetStore changeSets;
  private final Map<TableReference, TableDrainState> states;
  private final Function<TableIdentifier, Table> loadTable;
  private final Function<TableReference, Set<String>> tailSketchLocations;
  /**
   * Accessed without a lock, and holds states that were seen loaded once.
   */
  private final Set<TableDrainState> ready = Sets.newHashSet();

  CopyOnWriteStagingCleanupSource(
      IcebergSinkConfig config,
      ChangeSetStore changeSets,
      Map<TableReference, TableDrainState> states,
      Function<TableIdentifier, Table> loadTable,
      Function<TableReference, Set<String>> tailSketchLocations) {
    this.config = config;
    this.changeSets = changeSets;
    this.states = states;
    this.loadTable = loadTable;
    this.tailSketchLocations = tailSketchLocations;
  }

  @Override
  public Collection<TableReference> tables() {
    // Identity comparison: a state that was removed from the map or replaced there, for example by
    // a table created again, leaves ready.
    ready.removeIf(registered -> states.get(registered.tableReference) != registered);
    List<TableReference> tables = Lists.newArrayList();
    for (TableDrainState state : states.values()) {
      // A state in ready is listed again without retaking its lock; an unloaded or busy one is
      // skipped now and retried on a later call.
      if (ready.contains(state) || isLoaded(state)) {
        ready.add(state);
        tables.add(state.tableReference);
      }
    }

    return tables;
  }

  private static boolean isLoaded(TableDrainState state) {
    // A held lock counts as not loaded, so listing never blocks on a busy state.
    if (!state.lock.tryLock()) {
      return false;
    }

    try {
      return state.table != null && state.stagingLocation != null;
    } finally {
      state.lock.unlock();
    }
  }

  @Override
  public CleanupTarget snapshot(TableReference tableReference) {
    TableDrainState state = states.get(tableReference);
    // A busy state is skipped rather than waited on
    if (state == null || !state.lock.tryLock()) {
      return null;
    }

    try {
      // A state that is not yet bound yields no target, just like a busy one.
      if (state.table == null || state.stagingLocation == null) {
        return null;
      }

      ReachableFileSet inMemory = new ReachableFileSet();
      if (state.manifest != null) {
        addChangeSet(inMemory, state.manifest, state.manifestLocation);
        // The normalized location is anchored only together with a manifest held in memory.
        if (state.normalizedLocation != null) {
          inMemory.addAnchor(state.normalizedLocation);
        }
      }

      if (state.pendingFinal != null) {
        addChangeSet(inMemory, state.pendingFinal.manifest, state.pendingFinal.manifestLocation);
      }

      // Sketch files of the merge-on-read tail stay live even though this state does not hold
      // them.
      tailSketchLocations.apply(tableReference).forEach(inMemory::addLive);
      return new CleanupTarget(
          state.table.name(),
          state.table.uuid(),
          state.branch,
          tableReference,
          state.stagingLocation,
          StagedChangeFileWriter.stagingDirectory(
              state.stagingLocation, tableReference, config.connectGroupId()),
          inMemory);
    } finally {
      state.lock.unlock();
    }
  }

  @Override
  public Table load(TableIdentifier identifier) {
    return loadTable.apply(identifier);
  }

  @Override
  public void addPersistedReachable(Table table, CleanupTarget target, ReachableFileSet into) {
    // No change-set id in the latest connector summary means no active change set to keep.
    String activeChangeSetId =
        changeSets
            .latestConnectorSummary(table, target.branch())
            .get("kafka.connect.copy-on-write.change-set-id");
    if (activeChangeSetId != null) {
      String location = manifestLocation(target, UUID.fromString(activeChangeSetId));
      addChangeSet(into, ChangeSetManifest.read(table.io(), location), location);
    }

    // Under statistics, the change set of a pending final step stays reachable
    if (statisticsEnabled(target.tableReference())) {
      addPendingFinalChangeSet(table, target, into);
    }
  }

  private void addPendingFinalChangeSet(Table table, CleanupTarget target, ReachableFileSet into) {
    Snapshot latest = changeSets.latestConnectorSnapshot(table, target.branch());
    String pointer =
        latest == null
            ? null
            : latest.summary().get("kafka.connect.copy-on-write.final-change-set-id");
    // When there is no latest snapshot, pointer is null, so hasNdv is never called with it; a
    // snapshot that already has NDV statistics needs no pending final change set.
    if (pointer == null || StatisticsRecords.hasNdv(table, latest.snapshotId())) {
      return;
    }

    UUID changeSetId;
    try {
      changeSetId = UUID.fromString(pointer);
    } catch (IllegalArgumentException e) {
      return;
    }

    String location = manifestLocation(target, changeSetId);
    ChangeSetManifest manifest;
    try {
      manifest = ChangeSetManifest.read(table.io(), location);
    } catch (NotFoundException e) {
      return;
    }

    addChangeSet(into, manifest, location);
  }

  private String manifestLocation(CleanupTarget target, UUID changeSetId) {
    return ChangeSetManifest.location(
        target.stagingLocation(), target.tableReference(), config.connectGroupId(), changeSetId);
  }

  private boolean statisticsEnabled(TableReference tableReference) {
    return config.statisticsInUse()
        && config.tableConfig(tableReference.identifier().toString()).statisticsEnabled();
  }

  private static void addChangeSet(
      ReachableFileSet into, ChangeSetManifest manifest, String manifestLocation) {
    // The location can be null for a manifest held only in memory; its files are added anyway.
    if (manifestLocation != null) {
      into.addAnchor(manifestLocation);
    }

    manifest.stagedFiles().forEach(file -> into.addAnchor(file.location()));
    manifest.sketchFiles().forEach(sketchFile -> into.addLive(sketchFile.location()));
  }
}
