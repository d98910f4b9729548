package org.apache.iceberg.connect.data;

import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.iceberg.BlobMetadata;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.StatisticsFile;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.TableSinkConfig;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableMap;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.types.Types;
import org.apache.iceberg.util.SnapshotUtil;

/**
 * An update of the statistics health flags of a table. A null flag keeps the flag as it was, so
 * {@link #UNCHANGED} keeps all of them and {@link #CLEARED} clears all of them.
 */
public final class HealthTransition implements UnaryOperator<StatisticsHealth.Flags> {

  public static final HealthTransition CLEARED =
      new HealthTransition(false, false, false, ImmutableMap.of());
  public static final HealthTransition UNCHANGED =
      new HealthTransition(null, null, null, ImmutableMap.of());

  private final Boolean gapOverLimit;
  private final Boolean missingBaseline;
  private final Boolean stale;
  private final Map<StatisticsHealth.Flag, String> details;

  private HealthTransition(
      Boolean gapOverLimit,
      Boolean missingBaseline,
      Boolean stale,
      Map<StatisticsHealth.Flag, String> details) {
    this.gapOverLimit = gapOverLimit;
    this.missingBaseline = missingBaseline;
    this.stale = stale;
    this.details = details;
  }

  /** Sets the gap and baseline flags; a null stale keeps the stale flag as it was. */
  public static HealthTransition of(
      boolean gapOverLimit,
      boolean missingBaseline,
      Boolean stale,
      Map<StatisticsHealth.Flag, String> details) {
    return new HealthTransition(gapOverLimit, missingBaseline, stale, ImmutableMap.copyOf(details));
  }

  @Override
  public StatisticsHealth.Flags apply(StatisticsHealth.Flags flags) {
    return new StatisticsHealth.Flags(
        gapOverLimit != null ? gapOverLimit : flags.gapOverLimit(),
        missingBaseline != null ? missingBaseline : flags.missingBaseline(),
        stale != null ? stale : flags.stale());
  }

  /** The text of each raised flag; never null. */
  public Map<StatisticsHealth.Flag, String> details() {
    return details;
  }

  public static String describeWithoutBaseline(List<NdvResult.ColumnWithoutBaseline> columns) {
    return "columns without a baseline: "
        + columns.stream().map(Object::toString).collect(Collectors.joining(", "));
  }

  public static String describeStale(List<NdvResult.StaleColumn> columns) {
    return "columns with stale NDV: "
        + columns.stream().map(Object::toString).collect(Collectors.joining(", "));
  }

  /**
   * The flags judged from the statistics file of the branch's head: stale where a blob's sketched
   * rows exceed the live rows by more than the configured ratio, missing baseline where a resolved
   * column has no blob. The gap is closed at a head with statistics. Without a head, or without
   * columns to measure, the flags clear; without a statistics file of the head, they stay as they
   * were, as only a statistics step can judge them.
   */
  public static HealthTransition fromHead(
      TableIdentifier identifier,
      Table table,
      String branch,
      IcebergSinkConfig config,
      TableSinkConfig tableConfig) {
    Snapshot head = SnapshotUtil.latestSnapshot(table, branch);
    if (head == null) {
      return CLEARED;
    }

    Schema schema = SnapshotUtil.schemaFor(table, head.snapshotId());
    List<Types.NestedField> columns =
        StatisticsColumns.resolve(
            identifier, schema, tableConfig.statisticsColumns(), config.schemaCaseInsensitive());
    if (columns.isEmpty()) {
      return CLEARED;
    }

    StatisticsFile file = null;
    for (StatisticsFile candidate : table.statisticsFiles()) {
      if (candidate.snapshotId() == head.snapshotId()) {
        file = candidate;
      }
    }

    if (file == null) {
      return UNCHANGED;
    }

    List<NdvResult.ColumnWithoutBaseline> withoutBaseline = Lists.newArrayList();
    NdvBaseline.columnsWithoutBaseline(file, schema, schema, columns)
        .forEach(
            (fieldId, reason) ->
                withoutBaseline.add(
                    new NdvResult.ColumnWithoutBaseline(schema.findField(fieldId), reason)));

    List<NdvResult.StaleColumn> staleColumns = Lists.newArrayList();
    Long live = NdvComputation.live(table, head);
    for (Types.NestedField column : columns) {
      BlobMetadata blob = NdvComputation.blobOf(file, column.fieldId());
      NdvComputation.Recompute origin =
          blob == null ? null : NdvComputation.Recompute.fromProperties(blob.properties());
      // without a live count or a recorded origin, the column is not judged stale
      if (live == null || origin == null) {
        continue;
      }

      double ratio = NdvComputation.stale(live, origin.sketchedRows());
      if (ratio > config.statisticsStaleDeletedRatio()) {
        staleColumns.add(new NdvResult.StaleColumn(column, ratio, origin.snapshotId()));
      }
    }

    Map<StatisticsHealth.Flag, String> details = Maps.newEnumMap(StatisticsHealth.Flag.class);
    if (!withoutBaseline.isEmpty()) {
      details.put(StatisticsHealth.Flag.MISSING_BASELINE, describeWithoutBaseline(withoutBaseline));
    }
    if (!staleColumns.isEmpty()) {
      details.put(StatisticsHealth.Flag.STALE, describeStale(staleColumns));
    }

    return of(false, !withoutBaseline.isEmpty(), !staleColumns.isEmpty(), details);
  }
}
