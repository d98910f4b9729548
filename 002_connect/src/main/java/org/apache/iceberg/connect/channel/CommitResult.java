package org.apache.iceberg.connect.channel;

import java.util.List;

/** The result of committing a table: the responses the commit covered. */
class CommitResult {

  private final List<?> committed;

  private CommitResult(List<?> committed) {
    this.committed = committed;
  }

  static CommitResult committed(List<?> responses) {
    return new CommitResult(responses);
  }

  List<?> committed() {
    return committed;
  }
}
