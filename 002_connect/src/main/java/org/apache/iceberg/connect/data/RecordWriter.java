/*
 * Contract for writers that take sink records one by one and return per-table results on
 * completion.
 */
package org.apache.iceberg.connect.data;

import java.util.List;
import java.util.UUID;

import org.apache.kafka.connect.sink.SinkRecord;

interface RecordWriter extends Cloneable {
  void write(SinkRecord record);

  List<RecordWriteResult> complete(UUID commitId);

  void close();
}
