package org.apache.iceberg.connect.channel;

import java.util.UUID;

import org.apache.iceberg.connect.events.TableReference;

/** One table's staging files to clean: where to list, and which files stay reachable. */
class CleanupTarget {

  private final String tableName;
  private final UUID tableUuid;
  private final String branch;
  private final TableReference tableReference;
  private final String stagingLocation;
  private final String cleanupPrefix;
  private final ReachableFileSet reachable;

  CleanupTarget(
      String tableName,
      UUID tableUuid,
      String branch,
      TableReference tableReference,
      String stagingLocation,
      String cleanupPrefix,
      ReachableFileSet reachable) {
    this.tableName = tableName;
    this.tableUuid = tableUuid;
    this.branch = branch;
    this.tableReference = tableReference;
    this.stagingLocation = stagingLocation;
    this.cleanupPrefix = cleanupPrefix;
    this.reachable = reachable;
  }

  String tableName() {
    return tableName;
  }

  UUID tableUuid() {
    return tableUuid;
  }

  /** The commit branch, or null for main or where no branch applies. */
  String branch() {
    return branch;
  }

  TableReference tableReference() {
    return tableReference;
  }

  String stagingLocation() {
    return stagingLocation;
  }

  /** The prefix listed by the cleanup. */
  String cleanupPrefix() {
    return cleanupPrefix;
  }

  /** The files reachable from memory; persisted ones are added to it before the cleanup. */
  ReachableFileSet reachable() {
    return reachable;
  }
}
