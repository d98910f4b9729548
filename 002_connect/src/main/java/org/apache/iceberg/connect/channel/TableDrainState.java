package org.apache.iceberg.connect.channel;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.iceberg.Table;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.data.copyonwrite.ChangeSetManifest;
import org.apache.iceberg.connect.data.copyonwrite.StagedChangeFileWriter;
import org.apache.iceberg.connect.events.TableReference;

/**
 * The drain state of one copy-on-write table. States are compared by identity: a state created
 * again under the same reference is another state. The fields below the lock are read and written
 * under it.
 */
final class TableDrainState {

  final TableReference tableReference;
  final ReentrantLock lock = new ReentrantLock();
  /** True only while a lag step holds the lock. */
  volatile boolean lagStepHoldsLock = false;
  /** Why copy-on-write is stopped for the table, or null while it runs. */
  volatile String stoppedReason = null;

  Table table = null;
  String stagingLocation = null;
  /** The commit branch, null for main. */
  String branch = null;
  /** The manifest of the change set whose drain is active or unfinished, else null. */
  ChangeSetManifest manifest = null;
  String manifestLocation = null;
  String normalizedLocation = null;
  /** A final change set committed without its statistics yet, else null. */
  PendingFinal pendingFinal = null;

  TableDrainState(TableReference tableReference) {
    this.tableReference = tableReference;
  }

  boolean stopped() {
    return stoppedReason != null;
  }

  /** Whether no drain is active or unfinished and the table is not stopped. */
  boolean idle() {
    return !stopped() && manifest == null;
  }

  /** Binds the loaded table, with its staging location and commit branch. */
  void bindTable(Table newTable, IcebergSinkConfig config) {
    this.table = newTable;
    this.stagingLocation =
        StagedChangeFileWriter.stagingLocation(newTable.location(), config.stagingLocation());
    this.branch = config.tableConfig(tableReference.identifier().toString()).commitBranch();
  }

  /** The change set of a final snapshot whose statistics are still to be counted. */
  static final class PendingFinal {
    final long snapshotId;
    final UUID changeSetId;
    final ChangeSetManifest manifest;
    final String manifestLocation;

    PendingFinal(
        long snapshotId, UUID changeSetId, ChangeSetManifest manifest, String manifestLocation) {
      this.snapshotId = snapshotId;
      this.changeSetId = changeSetId;
      this.manifest = manifest;
      this.manifestLocation = manifestLocation;
    }
  }
}
