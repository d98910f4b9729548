/*
 * Contract for one table's write output: its kind, the table it targets and its source topics.
 */
package org.apache.iceberg.connect.data;

import java.util.Set;

import org.apache.iceberg.connect.events.TableReference;

/** Per-table write output. */
public interface RecordWriteResult {

  enum Kind {
    DATA_FILES,
    STAGED_CHANGES
  }

  Kind kind();

  TableReference tableReference();

  Set<String> sourceTopics();
}
