package org.apache.iceberg.connect;

import java.util.List;

/** The settings of one table of the sink, from its {@code iceberg.table.<name>.*} properties. */
public class TableSinkConfig {

  private final String commitBranch;
  private final List<String> statisticsColumns;
  private final boolean statisticsEnabled;
  private final boolean partitionStatsEnabled;

  TableSinkConfig(
      String commitBranch,
      List<String> statisticsColumns,
      boolean statisticsEnabled,
      boolean partitionStatsEnabled) {
    this.commitBranch = commitBranch;
    this.statisticsColumns = statisticsColumns;
    this.statisticsEnabled = statisticsEnabled;
    this.partitionStatsEnabled = partitionStatsEnabled;
  }

  /** The branch commits go to; null means main. */
  public String commitBranch() {
    return commitBranch;
  }

  /** The columns measured; null means the default columns. */
  public List<String> statisticsColumns() {
    return statisticsColumns;
  }

  public boolean statisticsEnabled() {
    return statisticsEnabled;
  }

  public boolean partitionStatsEnabled() {
    return partitionStatsEnabled;
  }
}
