package org.apache.iceberg.connect.data;

import java.util.Map;
import java.util.Set;

import org.apache.iceberg.PartitionStatisticsFile;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.SnapshotRef;
import org.apache.iceberg.StatisticsFile;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.Transaction;
import org.apache.iceberg.UpdatePartitionStatistics;
import org.apache.iceberg.UpdateStatistics;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableMap;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;

/**
 * Retention of the statistics records carried by table metadata: NDV statistics and partition
 * statistics.
 *
 * <p>Records are pruned along the parent chain of the snapshot being written, never pruning
 * snapshots that another ref points to.
 *
 * <p>With a retention of {@code -1} nothing is planned for removal. Otherwise at most {@code N}
 * stats-carrying snapshots on the chain are kept, the one being written (which is always kept)
 * included.
 */
public final class StatisticsRetention {

  private StatisticsRetention() {}

  /**
   * Plans the statistics records to prune: which snapshots' NDV statistics and partition statistics
   * to remove. Empty when {@code retainSnapshots} is {@code -1}. The plan maps a snapshot id to the
   * file's location, so files can be deleted after the metadata commit.
   */
  public static Removal plan(Table table, long currentSnapshotId, int retainSnapshots) {
    // Zero is rejected because the snapshot being written always takes one slot. -1 keeps every
    // record.
    Preconditions.checkArgument(
        retainSnapshots == -1 || retainSnapshots >= 1,
        "Invalid number of statistics records to retain: %s",
        retainSnapshots);
    if (retainSnapshots == -1) {
      return Removal.NONE;
    }

    // Heads of other refs are neither counted nor pruned. The current snapshot's own ref is left
    // out here because the walk already skips it.
    Set<Long> refHeads = headsOfOtherRefs(table, currentSnapshotId);
    Map<Long, String> statisticsBySnapshot = Maps.newHashMap();
    // If two files share a snapshot id, the later one replaces the earlier here, so only its path
    // is planned.
    for (StatisticsFile file : table.statisticsFiles()) {
      statisticsBySnapshot.put(file.snapshotId(), file.path());
    }
    Map<Long, String> partitionStatisticsBySnapshot = Maps.newHashMap();
    for (PartitionStatisticsFile file : table.partitionStatisticsFiles()) {
      partitionStatisticsBySnapshot.put(file.snapshotId(), file.path());
    }

    // the snapshot being written occupies the first window slot
    Window statisticsWindow = new Window(retainSnapshots);
    Window partitionWindow = new Window(retainSnapshots);
    Snapshot snapshot = table.snapshot(currentSnapshotId);
    while (snapshot != null) {
      long snapshotId = snapshot.snapshotId();
      // Skipped snapshots leave the window count unchanged, so they neither use a slot nor can be
      // planned for removal.
      if (snapshotId != currentSnapshotId && !refHeads.contains(snapshotId)) {
        statisticsWindow.visit(snapshotId, statisticsBySnapshot.get(snapshotId));
        partitionWindow.visit(snapshotId, partitionStatisticsBySnapshot.get(snapshotId));
      }

      // The walk ends at the root or at a parent no longer in the metadata.
      snapshot = snapshot.parentId() == null ? null : table.snapshot(snapshot.parentId());
    }

    return new Removal(statisticsWindow.excess(), partitionWindow.excess());
  }

  /** Applies the plan to an open transaction's metadata commit. */
  public static void apply(Transaction transaction, Removal removal) {
    // Each kind is a separate update inside the transaction. An empty kind opens no update at all.
    if (!removal.statistics.isEmpty()) {
      UpdateStatistics update = transaction.updateStatistics();
      removal.statistics.keySet().forEach(update::removeStatistics);
      update.commit();
    }

    if (!removal.partitionStatistics.isEmpty()) {
      UpdatePartitionStatistics update = transaction.updatePartitionStatistics();
      removal.partitionStatistics.keySet().forEach(update::removePartitionStatistics);
      update.commit();
    }
  }

  /**
   * The files to delete after the metadata commit: the files behind the removed records, minus any
   * path still referenced by the committed table metadata (a kept record's file).
   */
  public static Set<String> filesToDelete(TableMetadata committed, Removal removal) {
    Set<String> referenced = Sets.newHashSet();
    for (StatisticsFile file : committed.statisticsFiles()) {
      referenced.add(file.path());
    }
    for (PartitionStatisticsFile file : committed.partitionStatisticsFiles()) {
      referenced.add(file.path());
    }

    // The linked set drops duplicate paths and keeps plan order. This set is built before the
    // subtraction, so a path shared with a kept record is never deleted.
    Set<String> toDelete = Sets.newLinkedHashSet();
    toDelete.addAll(removal.statistics.values());
    toDelete.addAll(removal.partitionStatistics.values());
    toDelete.removeAll(referenced);
    return toDelete;
  }

  private static Set<Long> headsOfOtherRefs(Table table, long currentSnapshotId) {
    Set<Long> heads = Sets.newHashSet();
    for (SnapshotRef ref : table.refs().values()) {
      if (ref.snapshotId() != currentSnapshotId) {
        heads.add(ref.snapshotId());
      }
    }

    return heads;
  }

  /**
   * Counts the kept records along the snapshot chain; the first slot is taken by the snapshot
   * being written, records beyond the retention are excess.
   */
  private static final class Window {
    private final int retain;
    private final ImmutableMap.Builder<Long, String> excess = ImmutableMap.builder();
    /**
     * Starts at 1 for the snapshot being written, which is never visited.
     */
    private int kept = 1;

    private Window(int retain) {
      this.retain = retain;
    }

    private void visit(long snapshotId, String path) {
      // Snapshots without a record of this kind use no slot.
      if (path == null) {
        return;
      }

      if (kept < retain) {
        kept++;
      } else {
        excess.put(snapshotId, path);
      }
    }

    private ImmutableMap<Long, String> excess() {
      return excess.build();
    }
  }

  /** Statistics records and their files, by snapshot. */
  public static final class Removal {
    static final Removal NONE = new Removal(ImmutableMap.of(), ImmutableMap.of());

    private final ImmutableMap<Long, String> statistics;
    private final ImmutableMap<Long, String> partitionStatistics;

    private Removal(
        ImmutableMap<Long, String> statistics, ImmutableMap<Long, String> partitionStatistics) {
      this.statistics = statistics;
      this.partitionStatistics = partitionStatistics;
    }

    public boolean isEmpty() {
      return statistics.isEmpty() && partitionStatistics.isEmpty();
    }

    public Set<Long> statisticsSnapshotIds() {
      return statistics.keySet();
    }

    public Set<Long> partitionStatisticsSnapshotIds() {
      return partitionStatistics.keySet();
    }

    /** A view of this plan restricted to the kinds the caller intends to prune. */
    public Removal limitedTo(boolean prunesStatistics, boolean prunesPartitionStatistics) {
      return new Removal(
          prunesStatistics ? statistics : ImmutableMap.of(),
          prunesPartitionStatistics ? partitionStatistics : ImmutableMap.of());
    }

    @Override
    public String toString() {
      return "Removal{statistics="
          + statistics.keySet()
          + ", partitionStatistics="
          + partitionStatistics.keySet()
          + '}';
    }
  }
}
