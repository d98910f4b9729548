package org.apache.iceberg.connect.channel;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.data.copyonwrite.PermanentCopyOnWriteException;
import org.apache.iceberg.connect.events.TableReference;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry of {@link TableDrainState}s and the cross-table state the drain loops share: which
 * configured tables have not resumed yet, and which table name is draining under each UUID.
 */
final class TableDrainRegistry {

  private static final Logger LOG = LoggerFactory.getLogger(TableDrainRegistry.class);

  private final Map<TableReference, TableDrainState> states = Maps.newConcurrentMap();
  // Which table name is draining under a UUID.
  private final Map<UUID, TableReference> drainingUnder = Maps.newConcurrentMap();
  // Configured tables that have not resumed yet.
  private final Set<TableIdentifier> unresumedTables;

  TableDrainRegistry(Set<TableIdentifier> configuredTables) {
    // Copies the configured tables into a concurrent set, so marking tables resumed never changes
    // the caller's set.
    this.unresumedTables = Sets.newConcurrentHashSet(configuredTables);
  }

  TableDrainState get(TableReference tableReference) {
    return states.get(tableReference);
  }

  TableDrainState getOrCreate(TableReference tableReference) {
    // Atomic on the concurrent map: concurrent callers for the same reference all get the one
    // state created for it.
    return states.computeIfAbsent(tableReference, TableDrainState::new);
  }

  boolean contains(TableReference tableReference) {
    return states.containsKey(tableReference);
  }

  boolean isRegistered(TableDrainState state) {
    // Compares by identity, so a state that was removed, or replaced by a new one under the same
    // reference, is no longer registered.
    return states.get(state.tableReference) == state;
  }

  void remove(TableDrainState state) {
    // Conditional: only removes the entry while it still maps to this state, so a state that
    // replaced it under the same reference is kept.
    states.remove(state.tableReference, state);
  }

  Collection<TableDrainState> all() {
    return states.values();
  }

  void forEach(BiConsumer<TableReference, TableDrainState> action) {
    states.forEach(action);
  }

  Map<TableReference, TableDrainState> view() {
    // Read-only, but a live view: later registrations and removals show through it.
    return Collections.unmodifiableMap(states);
  }

  boolean unresumed(TableIdentifier tableIdentifier) {
    return unresumedTables.contains(tableIdentifier);
  }

  void resumed(TableIdentifier tableIdentifier) {
    unresumedTables.remove(tableIdentifier);
  }

  Set<TableIdentifier> unresumed() {
    return Collections.unmodifiableSet(unresumedTables);
  }

  void forgetDrainUnder(UUID tableUuid, TableReference tableReference) {
    // Removes only while this name is the one recorded, so forgetting a second name keeps the
    // first name's claim on the UUID.
    drainingUnder.remove(tableUuid, tableReference);
  }

  /**
   * Stops the state when another table name is already draining under the same table UUID. The
   * first name seen under a UUID is recorded as the draining one.
   */
  void stopIfSecondNameOfSameTable(TableDrainState state) {
    UUID tableUuid = state.tableReference.uuid();
    // A reference without a UUID is never checked, and a stopped state does not claim the UUID.
    if (tableUuid == null || state.stopped()) {
      return;
    }

    // Atomic: the first name wins. The same name seen again gets itself back and passes.
    TableReference draining = drainingUnder.putIfAbsent(tableUuid, state.tableReference);
    if (draining != null && !draining.equals(state.tableReference)) {
      stopIfPermanent(
          state,
          new PermanentCopyOnWriteException(CopyOnWriteMessages.secondName(draining, tableUuid)));
    }
  }

  /**
   * Stops a stream whose failure is permanent: records the reason, removes the table from {@link
   * #unresumed()} and logs the failure. Returns whether the failure was permanent.
   */
  boolean stopIfPermanent(TableDrainState state, RuntimeException failure) {
    if (!(failure instanceof PermanentCopyOnWriteException)) {
      return false;
    }

    state.stoppedReason = failure.getMessage();
    // A stopped table no longer counts as unresumed.
    unresumedTables.remove(state.tableReference.identifier());
    LOG.error(
        "Copy-on-write is stopped for table {}: {}. Retrying would fail the same way every commit "
            + "interval, so it is not retried: this table's responses stay in the coordinator's "
            + "buffer and its control topic offsets stay held until the connector is restarted. "
            + "Fix what this message names, then restart the connector",
        state.tableReference.identifier(),
        failure.getMessage(),
        failure);
    return true;
  }

  /** Whether the state is the one registered for its table and is idle. */
  boolean registeredAndIdle(TableDrainState state) {
    return isRegistered(state) && state.idle();
  }
}
