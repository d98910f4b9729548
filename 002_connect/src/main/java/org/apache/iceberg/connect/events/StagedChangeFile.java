package org.apache.iceberg.connect.events;

/**
 * An Avro file of staged changes: the table's columns by field id plus the required int {@code
 * _op} column (field id 2147483146).
 */
public class StagedChangeFile {

  private final String location;
  private final long fileSizeBytes;

  public StagedChangeFile(String location, long fileSizeBytes) {
    this.location = location;
    this.fileSizeBytes = fileSizeBytes;
  }

  public String location() {
    return location;
  }

  public long fileSizeBytes() {
    return fileSizeBytes;
  }
}
