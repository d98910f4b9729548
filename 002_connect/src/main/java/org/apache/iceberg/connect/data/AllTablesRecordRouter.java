/*
 * Sends every sink record to the same fixed list of table names, whatever the record holds.
 */
package org.apache.iceberg.connect.data;

import java.util.List;

import org.apache.kafka.connect.sink.SinkRecord;

class AllTablesRecordRouter implements RecordRouter {

  private final List<String> tables;

  AllTablesRecordRouter(List<String> tables) {
    this.tables = tables;
  }

  @Override
  public List<String> route(SinkRecord record) {
    // Returns the constructor's list itself, so each record gets the same list instance.
    return tables;
  }
}
