/*
 * An immutable value naming a catalog table by catalog name and identifier, with an optional UUID.
 * equals, hashCode and toString all read the same three fields, so two references agree only when
 * catalog, identifier and UUID all match, with null equal only to null.
 */
package org.apache.iceberg.connect.events;

import java.util.Objects;
import java.util.UUID;

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.relocated.com.google.common.base.MoreObjects;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;

/**
 * A table of a catalog, optionally with its UUID. The UUID takes part in equality, so a table
 * created again under the same name is a different reference.
 */
public final class TableReference {

  private final String catalog;
  private final TableIdentifier identifier;
  private final UUID uuid;

  /**
   * Leaves the UUID null, so this reference is unequal to one of the same catalog and name that
   * carries a UUID.
   */
  public static TableReference of(String catalog, TableIdentifier identifier) {
    return new TableReference(catalog, identifier, null);
  }

  public static TableReference of(String catalog, TableIdentifier identifier, UUID uuid) {
    return new TableReference(catalog, identifier, uuid);
  }

  /**
   * Only the identifier is checked; catalog and UUID may be null, which is why equals compares
   * those two with Objects.equals.
   */
  private TableReference(String catalog, TableIdentifier identifier, UUID uuid) {
    Preconditions.checkNotNull(identifier, "Table identifier cannot be null");
    this.catalog = catalog;
    this.identifier = identifier;
    this.uuid = uuid;
  }

  public String catalog() {
    return catalog;
  }

  public TableIdentifier identifier() {
    return identifier;
  }

  /** The table's UUID, or null when not known. */
  public UUID uuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof TableReference)) {
      return false;
    }

    TableReference that = (TableReference) other;
    // identifier.equals can be called directly because the constructor rejects a null identifier.
    return Objects.equals(catalog, that.catalog)
        && identifier.equals(that.identifier)
        && Objects.equals(uuid, that.uuid);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, keeping equal references in the same hash bucket.
    return Objects.hash(catalog, identifier, uuid);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("catalog", catalog)
        .add("identifier", identifier)
        .add("uuid", uuid)
        .toString();
  }
}
