/*
 * Checks that TableReference equality and hashCode take in the catalog name, the identifier and
 * the table UUID, so a table created again under the same name, with a new UUID, is another
 * reference.
 */
package org.apache.iceberg.connect.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.UUID;

import org.apache.iceberg.catalog.TableIdentifier;
import org.junit.jupiter.api.Test;

class TableReferenceTest {

  @Test
  void tableCreatedAgainIsAnotherReference() {
    TableIdentifier id = TableIdentifier.of("db", "t");
    UUID uuid = UUID.randomUUID();
    assertEquals(TableReference.of("c", id, uuid), TableReference.of("c", id, uuid));
    assertEquals(TableReference.of("c", id, uuid).hashCode(), TableReference.of("c", id, uuid).hashCode());
    assertNotEquals(TableReference.of("c", id, uuid), TableReference.of("c", id, UUID.randomUUID()));
    // A reference built without a UUID differs from one built with it.
    assertNotEquals(TableReference.of("c", id), TableReference.of("c", id, uuid));
    assertNotEquals(TableReference.of("c", id), TableReference.of("other", id));
  }
}
