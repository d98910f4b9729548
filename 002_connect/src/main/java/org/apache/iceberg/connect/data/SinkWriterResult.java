/*
 * Pairs the per-table write results with the source offset of each topic partition as one value;
 * both are kept as the references given, without copying or null checks.
 */
package org.apache.iceberg.connect.data;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicPartition;

public class SinkWriterResult {

  private final List<RecordWriteResult> writerResults;
  private final Map<TopicPartition, Offset> sourceOffsets;

  public SinkWriterResult(
      List<RecordWriteResult> writerResults, Map<TopicPartition, Offset> sourceOffsets) {
    this.writerResults = writerResults;
    this.sourceOffsets = sourceOffsets;
  }

  public List<RecordWriteResult> writerResults() {
    return writerResults;
  }

  public Map<TopicPartition, Offset> sourceOffsets() {
    return sourceOffsets;
  }
}
