package org.apache.iceberg.connect.data.copyonwrite;

/** Thrown when a copy-on-write operation hits a problem a retry cannot fix. */
public class PermanentCopyOnWriteException extends RuntimeException {

  /**
   * Unchecked; the message is the only detail it carries.
   */
  public PermanentCopyOnWriteException(String message) {
    super(message);
  }
}
