package org.apache.iceberg.connect.channel;

import java.util.Collection;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.events.TableReference;

/** What the staging-cleanup pass reads from the sink state. */
interface StagingCleanupSource {

  /** The tables whose staging files the pass may clean. */
  Collection<TableReference> tables();

  /** The cleanup target for {@code ref}. */
  CleanupTarget snapshot(TableReference ref);

  /** Load {@code id} for the cleanup pass. */
  Table load(TableIdentifier id);

  /** Fold the files {@code table} can still reach into {@code files}. */
  void addPersistedReachable(Table table, CleanupTarget target, ReachableFileSet files);
}
