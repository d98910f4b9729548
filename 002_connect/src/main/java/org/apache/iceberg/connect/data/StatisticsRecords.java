package org.apache.iceberg.connect.data;

import org.apache.iceberg.Table;

/** Queries over the statistics records carried by a table's metadata. */
public final class StatisticsRecords {

  private StatisticsRecords() {}

  /** True if the metadata carries NDV statistics for the snapshot. */
  public static boolean hasNdv(Table table, long snapshotId) {
    // Any statistics file recorded for the snapshot counts, whatever blobs it holds. An empty list
    // gives false.
    return table.statisticsFiles().stream().anyMatch(file -> file.snapshotId() == snapshotId);
  }

  /** True if the metadata carries partition statistics for the snapshot. */
  public static boolean hasPartitionStatistics(Table table, long snapshotId) {
    return table.partitionStatisticsFiles().stream()
        .anyMatch(file -> file.snapshotId() == snapshotId);
  }
}
