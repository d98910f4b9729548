package org.apache.iceberg.connect.channel;

import java.util.Map;

import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableMap;
import org.apache.iceberg.util.SnapshotUtil;

/**
 * Finds the change sets the connector persisted in the snapshots of a branch. A snapshot of the
 * connector carries {@code kafka.connect.*} properties in its summary.
 */
class ChangeSetStore {

  private static final String CONNECTOR_PROP_PREFIX = "kafka.connect.";

  /** The summary of the latest connector snapshot of the branch, empty when there is none. */
  Map<String, String> latestConnectorSummary(Table table, String branch) {
    Snapshot latest = latestConnectorSnapshot(table, branch);
    return latest == null || latest.summary() == null ? ImmutableMap.of() : latest.summary();
  }

  /** The latest snapshot of the branch (null for main) the connector wrote, or null. */
  Snapshot latestConnectorSnapshot(Table table, String branch) {
    Snapshot head = SnapshotUtil.latestSnapshot(table, branch);
    if (head == null) {
      return null;
    }

    for (Snapshot snapshot : SnapshotUtil.ancestorsOf(head.snapshotId(), table::snapshot)) {
      Map<String, String> summary = snapshot.summary();
      if (summary != null
          && summary.keySet().stream().anyMatch(key -> key.startsWith(CONNECTOR_PROP_PREFIX))) {
        return snapshot;
      }
    }

    return null;
  }
}
