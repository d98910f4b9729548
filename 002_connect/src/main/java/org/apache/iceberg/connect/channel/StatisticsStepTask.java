package org.apache.iceberg.connect.channel;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.iceberg.Table;
import org.apache.iceberg.connect.data.StatisticsAnswer;
import org.apache.iceberg.connect.events.TableReference;
import org.apache.iceberg.relocated.com.google.common.base.MoreObjects;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableSet;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;

/**
 * One statistics step of a table, a value never changed after its creation. A task waiting in the
 * queue merges with a newer one, so the queue keeps one waiting task per table. A lag step has no
 * table, snapshot or answers.
 */
class StatisticsStepTask {

  private final TableReference tableReference;
  // Used for sketch cleanup; null for a lag step
  private final Table table;
  // The snapshot to step to; null for the head
  private final Long snapshotId;
  private final UUID commitId;
  private final Set<Long> ownSnapshotIds;
  // A token from the statistics lag of the table
  private final long lagToken;
  private final List<StatisticsAnswer> answers;

  StatisticsStepTask(
      TableReference tableReference,
      Table table,
      Long snapshotId,
      UUID commitId,
      Set<Long> ownSnapshotIds,
      long lagToken,
      List<StatisticsAnswer> answers) {
    // The table and snapshot id may be null: a lag step has no table, and a null snapshot means
    // the head.
    Preconditions.checkArgument(tableReference != null, "Invalid table reference: null");
    Preconditions.checkArgument(commitId != null, "Invalid commit id: null");
    Preconditions.checkArgument(ownSnapshotIds != null, "Invalid own snapshot ids: null");
    Preconditions.checkArgument(answers != null, "Invalid answers: null");
    this.tableReference = tableReference;
    this.table = table;
    this.snapshotId = snapshotId;
    this.commitId = commitId;
    // Copied into immutable collections, so later changes by the caller do not reach the task; a
    // null element fails here.
    this.ownSnapshotIds = ImmutableSet.copyOf(ownSnapshotIds);
    this.lagToken = lagToken;
    this.answers = ImmutableList.copyOf(answers);
  }

  /** A lag step: no table, snapshot, own snapshot ids or answers. */
  static StatisticsStepTask lagStep(TableReference tableReference, UUID commitId, long lagToken) {
    // A null table makes a thrown step skip sketch deletion.
    return new StatisticsStepTask(
        tableReference, null, null, commitId, ImmutableSet.of(), lagToken, ImmutableList.of());
  }

  TableReference tableReference() {
    return tableReference;
  }

  /** The table of the task, or null for a lag step. */
  Table table() {
    return table;
  }

  /** The snapshot to step to, or null for the head. */
  Long snapshotId() {
    return snapshotId;
  }

  UUID commitId() {
    return commitId;
  }

  /** The own snapshot ids of the task; empty for a lag step. */
  Set<Long> ownSnapshotIds() {
    return ownSnapshotIds;
  }

  /** The lag token of the task. */
  long lagToken() {
    return lagToken;
  }

  List<StatisticsAnswer> answers() {
    return answers;
  }

  /** Locations of the sketches of the answers; empty for a lag step and answers without sketches. */
  Set<String> sketchLocations() {
    // Insertion order follows the answers, and a location shared by two answers appears once.
    Set<String> locations = Sets.newLinkedHashSet();
    for (StatisticsAnswer answer : answers) {
      if (answer.sketchFile() != null) {
        locations.add(answer.sketchFile().location());
      }
    }
    return locations;
  }

  /**
   * Merges a newer task behind this one: the fields of the newer task, the union of the own
   * snapshot ids and the answers of both.
   */
  StatisticsStepTask mergedWith(StatisticsStepTask newer) {
    // The newer task's reference, table, snapshot, commit id and lag token win. Own ids {1,2} and
    // {2,3} become {1,2,3}, and answers [a] then [b,c] become [a,b,c]. The sketches of both stay
    // in sketchLocations(), so the in-flight set still covers them.
    return new StatisticsStepTask(
        newer.tableReference,
        newer.table,
        newer.snapshotId,
        newer.commitId,
        Sets.union(ownSnapshotIds, newer.ownSnapshotIds),
        newer.lagToken,
        ImmutableList.<StatisticsAnswer>builder().addAll(answers).addAll(newer.answers).build());
  }

  @Override
  public String toString() {
    // Answers are shown by count only.
    return MoreObjects.toStringHelper(this)
        .add("table", tableReference.identifier())
        .add("snapshotId", snapshotId)
        .add("commitId", commitId)
        .add("ownSnapshotIds", ownSnapshotIds)
        .add("lagToken", lagToken)
        .add("answers", answers.size())
        .toString();
  }
}
