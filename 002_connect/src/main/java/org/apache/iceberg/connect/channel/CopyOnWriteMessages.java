package org.apache.iceberg.connect.channel;

import java.util.UUID;

import org.apache.iceberg.connect.events.TableReference;

/** Messages of the copy-on-write stops. */
final class CopyOnWriteMessages {

  private CopyOnWriteMessages() {}

  /** A table reached under a second name while another name of it is draining. */
  static String secondName(TableReference draining, UUID tableUuid) {
    return String.format(
        "table UUID %s is already written under the name %s;"
            + " configure the table under one name only",
        tableUuid, draining.identifier());
  }
}
