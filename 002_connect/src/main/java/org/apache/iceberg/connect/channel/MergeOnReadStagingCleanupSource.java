/*
 * Presents a merge-on-read coordinator's statistics files to the staging cleanup task. tables()
 * and snapshot read the cleanup tables of the StatisticsStepQueue; a target covers only the stats
 * subdirectory of the table's staging directory, has no branch, and keeps live the sketch
 * locations still in flight.
 */
package org.apache.iceberg.connect.channel;

import java.util.Collection;
import java.util.List;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.data.copyonwrite.StagedChangeFileWriter;
import org.apache.iceberg.connect.events.TableReference;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;

/**
 * The view of the sketch files of a merge-on-read coordinator for the staging cleanup task.
 *
 * <p>Only the statistics directory of the staging location of a table is cleaned up; the sketch
 * files still in flight in the {@link StatisticsStepQueue} are kept live.
 */
final class MergeOnReadStagingCleanupSource implements StagingCleanupSource {

  private final Catalog catalog;
  private final IcebergSinkConfig config;
  private final StatisticsStepQueue queue;

  MergeOnReadStagingCleanupSource(
      Catalog catalog, IcebergSinkConfig config, StatisticsStepQueue queue) {
    this.catalog = catalog;
    this.config = config;
    this.queue = queue;
  }

  @Override
  public Collection<TableReference> tables() {
    List<TableReference> tables = Lists.newArrayList();
    queue
        .cleanupTables()
        .forEach(
            (id, table) ->
                tables.add(TableReference.of(catalog.name(), id, table.uuid())));

    return tables;
  }

  @Override
  public CleanupTarget snapshot(TableReference tableReference) {
    TableIdentifier identifier = tableReference.identifier();
    StatisticsStepQueue.CleanupTable table = queue.cleanupTable(identifier);
    // A table the queue no longer lists yields no target.
    if (table == null) {
      return null;
    }

    ReachableFileSet inMemory = new ReachableFileSet();
    // Sketch files still in flight are live, so cleanup leaves them alone.
    queue.inFlightSketchLocations(identifier).forEach(inMemory::addLive);
    // The staging location is derived from the table location and the configured staging location.
    String stagingLocation = StagedChangeFileWriter.stagingLocation(
        table.location(), config.stagingLocation());
    String cleanupPrefix =
        StagedChangeFileWriter.stagingDirectory(
            stagingLocation, tableReference, config.connectGroupId())
            + "/stats/";
    return new CleanupTarget(
        table.name(), table.uuid(), null, tableReference, stagingLocation, cleanupPrefix,
        inMemory);
  }

  @Override
  public Table load(TableIdentifier identifier) {
    return catalog.loadTable(identifier);
  }

  /**
   * Nothing persisted is added; reachability comes only from the in-memory set built in snapshot.
   */
  @Override
  public void addPersistedReachable(Table table, CleanupTarget target, ReachableFileSet into) {}
}
