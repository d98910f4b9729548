package org.apache.iceberg.connect.data;

import java.util.List;

import org.apache.kafka.connect.sink.SinkRecord;

/** Maps a sink record to the tables it is written into. */
interface RecordRouter {
  /**
   * Returns the names of the tables the record goes to; there may be several.
   */
  List<String> route(SinkRecord record);

  /** Whether records whose table does not exist are ignored. */
  default boolean ignoreMissingTable() {
    return false;
  }
}
