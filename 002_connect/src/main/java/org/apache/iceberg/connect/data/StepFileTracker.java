package org.apache.iceberg.connect.data;

import java.util.Collection;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.slf4j.Logger;

/**
 * Tracks the statistics files one compute step created. A file is tracked from the moment it is
 * written until a commit hands it over.
 */
final class StepFileTracker {

  private final Table table;
  private final TableIdentifier identifier;
  private final BooleanSupplier stopped;
  private final Logger log;
  /**
   * Insertion-ordered set: a path added twice is tracked once, and deleteCreated visits files in
   * the order they were written.
   */
  private final Set<String> created = Sets.newLinkedHashSet();

  StepFileTracker(Table table, TableIdentifier identifier, BooleanSupplier stopped, Logger log) {
    this.table = table;
    this.identifier = identifier;
    this.stopped = stopped;
    this.log = log;
  }

  /** Starts tracking a file that has just been written. */
  void add(String path) {
    created.add(path);
  }

  /** Ends the tracking of files that are handed over to a commit. */
  void handOver(Collection<String> paths) {
    // Paths that were never added are ignored.
    created.removeAll(paths);
  }

  /** Deletes the tracked files that were not handed over. */
  void deleteCreated() {
    // Entries stay in the set, so a second call attempts every deletion again.
    for (String path : created) {
      delete(path, "the uncommitted statistics file");
    }
  }

  /**
   * Deletes a file the connector no longer needs, or logs the failure; a file that cannot be
   * deleted does not fail the work. Skipped once the step is stopped.
   */
  void delete(String path, String what) {
    // Checked for each file, so a stop in the middle of deleteCreated skips the paths that remain.
    if (stopped.getAsBoolean()) {
      log.debug("Not deleting {} {} of table {}: the step is stopped", what, path, identifier);
      return;
    }
    try {
      table.io().deleteFile(path);
    } catch (RuntimeException e) {
      log.warn("Cannot delete {} {} of table {}", what, path, identifier, e);
    }
  }
}
