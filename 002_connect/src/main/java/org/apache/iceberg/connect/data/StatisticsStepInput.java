/*
 * Holds everything one statistics step reads, as an immutable value built through the nested
 * builder. build() checks that every reference except the snapshot id is non-null. The constructor
 * copies the owned-id sets and the answers into immutable collections. The table, configs, health
 * cache and stop flag are shared by reference, so the step sees their live state. StatisticsStep
 * reads these values through the accessors during one run.
 */
package org.apache.iceberg.connect.data;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.TableSinkConfig;
import org.apache.iceberg.relocated.com.google.common.base.MoreObjects;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableSet;

/**
 * Everything a statistics step needs: the table, the snapshot to cover — or null to cover the
 * configured branch's current head, re-resolved after the metadata refresh — the file set's
 * ownership plus the snapshot summaries' answers, the commit id naming the step's files, the
 * explicit stop flag, and the channel's live dependencies: the sink and table configs and the
 * health cache, which the step updates under the expected version.
 */
public final class StatisticsStepInput {
  private final Table table;
  private final TableIdentifier identifier;
  /**
   * The only reference field that build() leaves unchecked, so null can reach the step and be
   * resolved to a branch head there.
   */
  private final Long snapshotId;
  private final Set<Long> ownSnapshotIds;
  private final Set<String> ownChangeSetIds;
  private final List<StatisticsAnswer> answers;
  private final UUID commitId;
  /**
   * Polled many times during a step, together with the thread's interrupt flag, so it must report
   * a stop that is requested after build().
   */
  private final BooleanSupplier stopped;
  private final boolean keepSketchesOnFailure;
  private final IcebergSinkConfig config;
  private final TableSinkConfig tableConfig;
  /**
   * Shared with other steps; the step reads its version for the identifier at the start and
   * applies the NDV transition only under that version.
   */
  private final StatisticsHealth health;

  private StatisticsStepInput(Builder builder) {
    this.table = builder.table;
    this.identifier = builder.identifier;
    this.snapshotId = builder.snapshotId;
    // copyOf takes a snapshot, so changes to the caller's set after build() are not seen by the
    // step; it also rejects null elements.
    this.ownSnapshotIds = ImmutableSet.copyOf(builder.ownSnapshotIds);
    this.ownChangeSetIds = ImmutableSet.copyOf(builder.ownChangeSetIds);
    // Iteration order of the answers is kept; the step walks them to collect sketch file locations
    // for deletion.
    this.answers = ImmutableList.copyOf(builder.answers);
    this.commitId = builder.commitId;
    this.stopped = builder.stopped;
    this.keepSketchesOnFailure = builder.keepSketchesOnFailure;
    this.config = builder.config;
    this.tableConfig = builder.tableConfig;
    this.health = builder.health;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Table table() {
    return table;
  }

  public TableIdentifier identifier() {
    return identifier;
  }

  /** The snapshot to cover, or null for the configured branch's current head. */
  public Long snapshotId() {
    return snapshotId;
  }

  public Set<Long> ownSnapshotIds() {
    return ownSnapshotIds;
  }

  public Set<String> ownChangeSetIds() {
    return ownChangeSetIds;
  }

  public List<StatisticsAnswer> answers() {
    return answers;
  }

  public UUID commitId() {
    return commitId;
  }

  public BooleanSupplier stopped() {
    return stopped;
  }

  /** True to keep the intermediate sketch files after a failed step. */
  public boolean keepSketchesOnFailure() {
    return keepSketchesOnFailure;
  }

  public IcebergSinkConfig config() {
    return config;
  }

  public TableSinkConfig tableConfig() {
    return tableConfig;
  }

  public StatisticsHealth health() {
    return health;
  }

  @Override
  public String toString() {
    // Leaves out the table, configs, health cache and stop flag, and reports the answers only as a
    // count, so a log line stays short.
    return MoreObjects.toStringHelper(this)
        .add("identifier", identifier)
        .add("snapshotId", snapshotId)
        .add("ownSnapshotIds", ownSnapshotIds)
        .add("ownChangeSetIds", ownChangeSetIds)
        .add("answers", answers.size())
        .add("commitId", commitId)
        .add("keepSketchesOnFailure", keepSketchesOnFailure)
        .toString();
  }

  public static final class Builder {
    private Table table = null;
    private TableIdentifier identifier = null;
    private Long snapshotId = null;
    /**
     * The id sets and answers default to empty, so a caller may omit them; passing null explicitly
     * is still rejected by build().
     */
    private Set<Long> ownSnapshotIds = ImmutableSet.of();
    private Set<String> ownChangeSetIds = ImmutableSet.of();
    private List<StatisticsAnswer> answers = ImmutableList.of();
    private UUID commitId = null;
    private BooleanSupplier stopped = null;
    /**
     * With the default false, the step deletes intermediate sketch files even after a FAILED
     * outcome.
     */
    private boolean keepSketchesOnFailure = false;
    private IcebergSinkConfig config = null;
    private TableSinkConfig tableConfig = null;
    private StatisticsHealth health = null;

    private Builder() {}

    public Builder table(Table newTable) {
      this.table = newTable;
      return this;
    }

    public Builder identifier(TableIdentifier newIdentifier) {
      this.identifier = newIdentifier;
      return this;
    }

    public Builder snapshotId(Long newSnapshotId) {
      this.snapshotId = newSnapshotId;
      return this;
    }

    /**
     * Stores the caller's set as is; it is copied only in build(), so later changes before that
     * call are included.
     */
    public Builder ownSnapshotIds(Set<Long> ids) {
      this.ownSnapshotIds = ids;
      return this;
    }

    public Builder ownChangeSetIds(Set<String> ids) {
      this.ownChangeSetIds = ids;
      return this;
    }

    public Builder answers(List<StatisticsAnswer> newAnswers) {
      this.answers = newAnswers;
      return this;
    }

    public Builder commitId(UUID newCommitId) {
      this.commitId = newCommitId;
      return this;
    }

    public Builder stopped(BooleanSupplier newStopped) {
      this.stopped = newStopped;
      return this;
    }

    /** True to keep the intermediate sketch files after a failed step. Default: delete. */
    public Builder keepSketchesOnFailure(boolean keep) {
      this.keepSketchesOnFailure = keep;
      return this;
    }

    public Builder config(IcebergSinkConfig newConfig) {
      this.config = newConfig;
      return this;
    }

    public Builder tableConfig(TableSinkConfig newTableConfig) {
      this.tableConfig = newTableConfig;
      return this;
    }

    public Builder health(StatisticsHealth newHealth) {
      this.health = newHealth;
      return this;
    }

    /**
     * The boolean needs no check, and the snapshot id may stay null; the other ten fields must be
     * set, or an IllegalArgumentException names the first missing one.
     */
    public StatisticsStepInput build() {
      Preconditions.checkArgument(table != null, "Invalid table: null");
      Preconditions.checkArgument(identifier != null, "Invalid table identifier: null");
      Preconditions.checkArgument(ownSnapshotIds != null, "Invalid own snapshot ids: null");
      Preconditions.checkArgument(ownChangeSetIds != null, "Invalid own change set ids: null");
      Preconditions.checkArgument(answers != null, "Invalid answers: null");
      Preconditions.checkArgument(commitId != null, "Invalid commit id: null");
      Preconditions.checkArgument(stopped != null, "Invalid stop flag: null");
      Preconditions.checkArgument(config != null, "Invalid config: null");
      Preconditions.checkArgument(tableConfig != null, "Invalid table config: null");
      Preconditions.checkArgument(health != null, "Invalid statistics health: null");
      // The builder stays usable after this call; each build() copies the collections again, so
      // inputs from one builder never share mutable state.
      return new StatisticsStepInput(this);
    }
  }
}
