package org.apache.iceberg.connect.channel;

import java.util.UUID;

import org.apache.iceberg.connect.events.TableReference;

/** The request to commit one table in a commit cycle. */
class TableCommitRequest {

  private final TableReference tableReference;
  private final UUID commitId;

  TableCommitRequest(TableReference tableReference, UUID commitId) {
    this.tableReference = tableReference;
    this.commitId = commitId;
  }

  TableReference tableReference() {
    return tableReference;
  }

  UUID commitId() {
    return commitId;
  }
}
