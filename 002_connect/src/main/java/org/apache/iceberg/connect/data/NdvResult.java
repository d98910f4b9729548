/*
 * Holds the outcome of one NDV sweep as an immutable value and turns it into a statistics health
 * update. Sweep code fills a Builder, chosen by kind and snapshot id, with column lists and
 * counters, and build copies the lists into immutable ones. transition then picks a
 * HealthTransition by kind. For four of the seven kinds it passes flags plus the per-flag texts
 * that details assembles from the rejected, baseline-less and stale columns, the gap counters and
 * the cause.
 */
package org.apache.iceberg.connect.data;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.iceberg.puffin.Blob;
import org.apache.iceberg.relocated.com.google.common.base.MoreObjects;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.types.Types;

/**
 * The outcome of one NDV sweep, together with the statistics health update derived from it.
 */
public class NdvResult {

  /**
   * The kind alone picks the branch in transition; a constant added here without its own case
   * falls to default and so leaves the health unchanged.
   */
  public enum Kind {
    /** The sweep produced sketch blobs. */
    BLOBS,
    /** There is nothing to sweep. */
    NOT_NEEDED,
    /** The sweep produced no sketch blobs. */
    NO_BLOBS,
    /** The gap to sweep is over the limit. */
    OVER_LIMIT,
    /** A baseline is missing. */
    MISSING_BASELINE,
    /** The sweep failed: the outcome does not change the health. */
    ERROR,
    /** The sweep was stopped: the outcome does not change the health. */
    STOPPED,
  }

  /** A column that has no baseline, with the reason. */
  public static class ColumnWithoutBaseline {
    private final Types.NestedField column;
    private final NdvBaseline.Reason reason;

    ColumnWithoutBaseline(Types.NestedField column, NdvBaseline.Reason reason) {
      this.column = column;
      this.reason = reason;
    }

    public Types.NestedField column() {
      return column;
    }

    public NdvBaseline.Reason reason() {
      return reason;
    }

    @Override
    public String toString() {
      // Renders for example "id (field id 1): " followed by the reason's own string form.
      return NdvResult.describe(column) + ": " + reason;
    }
  }

  /** A column whose sketched rows are partly no longer live since its recompute snapshot. */
  public static class StaleColumn {
    private final Types.NestedField column;
    private final double ratio;
    private final long recomputeSnapshotId;

    StaleColumn(Types.NestedField column, double ratio, long recomputeSnapshotId) {
      this.column = column;
      this.ratio = ratio;
      this.recomputeSnapshotId = recomputeSnapshotId;
    }

    public Types.NestedField column() {
      return column;
    }

    public double ratio() {
      return ratio;
    }

    public long recomputeSnapshotId() {
      return recomputeSnapshotId;
    }

    @Override
    public String toString() {
      // Locale.ROOT keeps the decimal point a dot whatever the JVM locale; ratio 0.5 and snapshot
      // 42 on column id give "id (field id 1): 0.50 of the sketched rows are no longer live since
      // recompute snapshot 42".
      return String.format(
          Locale.ROOT,
          "%s: %.2f of the sketched rows are no longer live since recompute snapshot %d",
          NdvResult.describe(column),
          ratio,
          recomputeSnapshotId);
    }
  }

  private final Kind kind;
  private final long snapshotId;
  private final List<Blob> blobs;
  private final List<ColumnWithoutBaseline> withoutBaseline;
  private final List<NdvReadPlan.RejectedColumn> rejected;
  private final List<StaleColumn> staleColumns;
  /**
   * Size of the gap, in data files and bytes, read by details only for the OVER_LIMIT text; both
   * stay zero unless the builder's gap is called.
   */
  private final long gapFiles;
  private final long gapBytes;
  private final long filesRead;
  private final long bytesRead;
  /**
   * Free text that details puts first in the MISSING_BASELINE entry; it has no getter, so it
   * reaches callers only through transition and toString.
   */
  private final String cause;
  /**
   * transition never reads this, so an ERROR result leaves the health as it was whatever failure
   * it holds.
   */
  private final Throwable failure;

  /**
   * Copies each builder list, so later changes to a list handed to the builder do not reach the
   * result; ImmutableList.copyOf throws NullPointerException on a null list or a null element.
   */
  private NdvResult(Builder builder) {
    this.kind = builder.kind;
    this.snapshotId = builder.snapshotId;
    this.blobs = ImmutableList.copyOf(builder.blobs);
    this.withoutBaseline = ImmutableList.copyOf(builder.withoutBaseline);
    this.rejected = ImmutableList.copyOf(builder.rejected);
    this.staleColumns = ImmutableList.copyOf(builder.staleColumns);
    this.gapFiles = builder.gapFiles;
    this.gapBytes = builder.gapBytes;
    this.filesRead = builder.filesRead;
    this.bytesRead = builder.bytesRead;
    this.cause = builder.cause;
    this.failure = builder.failure;
  }

  static Builder builder(Kind kind, long snapshotId) {
    return new Builder(kind, snapshotId);
  }

  public Kind kind() {
    return kind;
  }

  public long snapshotId() {
    return snapshotId;
  }

  public List<Blob> blobs() {
    return blobs;
  }

  public List<ColumnWithoutBaseline> withoutBaseline() {
    return withoutBaseline;
  }

  public List<NdvReadPlan.RejectedColumn> rejected() {
    return rejected;
  }

  public List<StaleColumn> staleColumns() {
    return staleColumns;
  }

  public long gapFiles() {
    return gapFiles;
  }

  public long gapBytes() {
    return gapBytes;
  }

  public long filesRead() {
    return filesRead;
  }

  public long bytesRead() {
    return bytesRead;
  }

  public Throwable failure() {
    return failure;
  }

  /**
   * The update to apply to the statistics health; errors and stops leave the health unchanged.
   */
  public HealthTransition transition() {
    switch (kind) {
      case BLOBS:
        // Only BLOBS reports staleness; each flag is raised exactly when its list is non-empty.
        return HealthTransition.of(
            !rejected.isEmpty(), !withoutBaseline.isEmpty(), !staleColumns.isEmpty(), details());
      case NOT_NEEDED:
        return HealthTransition.CLEARED;
      case NO_BLOBS:
        // Unlike BLOBS, passes null rather than a boolean for staleness; the other two flags
        // follow their lists as for BLOBS.
        return HealthTransition.of(
            !rejected.isEmpty(), !withoutBaseline.isEmpty(), null, details());
      case OVER_LIMIT:
        // The gap flag is forced on even when rejected is empty; the baseline flag still follows
        // withoutBaseline.
        return HealthTransition.of(true, !withoutBaseline.isEmpty(), null, details());
      case MISSING_BASELINE:
        return HealthTransition.of(false, true, null, details());
      // ERROR, STOPPED and any unlisted kind return UNCHANGED without building details.
      case ERROR:
      case STOPPED:
      default:
        return HealthTransition.UNCHANGED;
    }
  }

  private Map<StatisticsHealth.Flag, String> details() {
    // An EnumMap keeps entries in the declaration order of Flag and holds one text per flag, so
    // each flag's text is built as a single string.
    Map<StatisticsHealth.Flag, String> details = Maps.newEnumMap(StatisticsHealth.Flag.class);
    // OVER_LIMIT takes precedence over the rejected list: gapFiles 12 and gapBytes 4096 end the
    // text with "at least 12 data files, 4096 bytes", and rejected columns are not listed.
    if (kind == Kind.OVER_LIMIT) {
      details.put(
          StatisticsHealth.Flag.GAP_OVER_LIMIT,
          String.format(
              Locale.ROOT,
              "the gap of the NDV is over the limit: at least %d data files, %d bytes",
              gapFiles,
              gapBytes));
    } else if (!rejected.isEmpty()) {
      // Lists each rejected column with its own counts, comma-separated, for example "a (field id
      // 3) (4 files, 100 bytes), b (field id 5) (2 files, 80 bytes)".
      details.put(
          StatisticsHealth.Flag.GAP_OVER_LIMIT,
          "columns whose files do not fit within the gap limit: "
              + rejected.stream()
                  .map(
                      column ->
                          String.format(
                              Locale.ROOT,
                              "%s (%d files, %d bytes)",
                              describe(column.column()),
                              column.files(),
                              column.bytes()))
                  .collect(Collectors.joining(", ")));
    }

    // Both sources of a missing baseline share one flag: a cause "x" plus baseline-less columns
    // give "x; " followed by the column text, and the entry is left out when both are absent.
    List<String> missing = Lists.newArrayList();
    if (cause != null) {
      missing.add(cause);
    }
    if (!withoutBaseline.isEmpty()) {
      missing.add(HealthTransition.describeWithoutBaseline(withoutBaseline));
    }
    if (!missing.isEmpty()) {
      details.put(StatisticsHealth.Flag.MISSING_BASELINE, String.join("; ", missing));
    }

    if (!staleColumns.isEmpty()) {
      details.put(StatisticsHealth.Flag.STALE, HealthTransition.describeStale(staleColumns));
    }

    return details;
  }

  /**
   * Shared column label for every text here; a field ts with id 7 gives "ts (field id 7)".
   */
  static String describe(Types.NestedField column) {
    return column.name() + " (field id " + column.fieldId() + ")";
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("kind", kind)
        .add("snapshotId", snapshotId)
        .add("blobs", blobs.size())
        .add("withoutBaseline", withoutBaseline)
        .add("rejected", rejected)
        .add("staleColumns", staleColumns)
        .add("gapFiles", gapFiles)
        .add("gapBytes", gapBytes)
        .add("filesRead", filesRead)
        .add("bytesRead", bytesRead)
        .add("cause", cause)
        .add("failure", failure)
        .toString();
  }

  /**
   * Setters store the given references as they are; an unset list stays an empty immutable list
   * and an unset counter stays zero, so build works with only kind and snapshot id given.
   */
  static class Builder {
    private final Kind kind;
    private final long snapshotId;
    private List<Blob> blobs = ImmutableList.of();
    private List<ColumnWithoutBaseline> withoutBaseline = ImmutableList.of();
    private List<NdvReadPlan.RejectedColumn> rejected = ImmutableList.of();
    private List<StaleColumn> staleColumns = ImmutableList.of();
    private long gapFiles = 0L;
    private long gapBytes = 0L;
    private long filesRead = 0L;
    private long bytesRead = 0L;
    private String cause = null;
    private Throwable failure = null;

    private Builder(Kind kind, long snapshotId) {
      this.kind = kind;
      this.snapshotId = snapshotId;
    }

    Builder blobs(List<Blob> newBlobs) {
      this.blobs = newBlobs;
      return this;
    }

    Builder withoutBaseline(List<ColumnWithoutBaseline> columns) {
      this.withoutBaseline = columns;
      return this;
    }

    Builder rejected(List<NdvReadPlan.RejectedColumn> columns) {
      this.rejected = columns;
      return this;
    }

    Builder staleColumns(List<StaleColumn> columns) {
      this.staleColumns = columns;
      return this;
    }

    Builder gap(long files, long bytes) {
      this.gapFiles = files;
      this.gapBytes = bytes;
      return this;
    }

    Builder read(long files, long bytes) {
      this.filesRead = files;
      this.bytesRead = bytes;
      return this;
    }

    Builder cause(String text) {
      this.cause = text;
      return this;
    }

    Builder failure(Throwable throwable) {
      this.failure = throwable;
      return this;
    }

    NdvResult build() {
      return new NdvResult(this);
    }
  }
}
