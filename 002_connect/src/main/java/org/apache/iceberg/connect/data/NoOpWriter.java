/*
 * A RecordWriter that drops every record and completes with an empty result list, so it reports no
 * output for any table.
 */
package org.apache.iceberg.connect.data;

import java.util.List;
import java.util.UUID;

import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.kafka.connect.sink.SinkRecord;

class NoOpWriter implements RecordWriter {

  @Override
  public void write(SinkRecord record) {}

  @Override
  public List<RecordWriteResult> complete(UUID commitId) {
    return ImmutableList.of();
  }

  @Override
  public void close() {}
}
