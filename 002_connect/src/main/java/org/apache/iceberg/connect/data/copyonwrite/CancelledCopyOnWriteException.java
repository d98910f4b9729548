package org.apache.iceberg.connect.data.copyonwrite;

/** Thrown when a copy-on-write operation is cancelled. */
public class CancelledCopyOnWriteException extends RuntimeException {

  /**
   * Unchecked, so it passes through callers without a throws clause.
   */
  public CancelledCopyOnWriteException(String message) {
    super(message);
  }
}
