package org.apache.iceberg.connect.data;

import java.time.OffsetDateTime;

/** The source offset of a partition: the next offset to consume, and its record's timestamp. */
public class Offset {

  private final Long offset;
  private final OffsetDateTime timestamp;

  public Offset(Long offset, OffsetDateTime timestamp) {
    this.offset = offset;
    this.timestamp = timestamp;
  }

  public Long offset() {
    return offset;
  }

  public OffsetDateTime timestamp() {
    return timestamp;
  }
}
