package org.apache.iceberg.connect.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.datasketches.theta.CompactSketch;
import org.apache.datasketches.theta.SetOperation;
import org.apache.datasketches.theta.Sketch;
import org.apache.datasketches.theta.Union;
import org.apache.datasketches.theta.UpdateSketch;
import org.apache.iceberg.BlobMetadata;
import org.apache.iceberg.GenericBlobMetadata;
import org.apache.iceberg.GenericStatisticsFile;
import org.apache.iceberg.HasTableOperations;
import org.apache.iceberg.IcebergBuild;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.StatisticsFile;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableUtil;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.TableSinkConfig;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;
import org.apache.iceberg.puffin.Blob;
import org.apache.iceberg.puffin.Puffin;
import org.apache.iceberg.puffin.PuffinCompressionCodec;
import org.apache.iceberg.puffin.PuffinWriter;
import org.apache.iceberg.puffin.StandardBlobTypes;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableMap;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.types.Types;
import org.apache.iceberg.util.SnapshotUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes the NDV (theta sketch) statistics of one snapshot, and writes them to Puffin
 * statistics files.
 *
 * <p>The computation is incremental: it builds on a baseline of statistics found along the chain
 * of snapshots, and adds the sketches of the rows written since.
 */
public class NdvComputation {

  private static final Logger LOG = LoggerFactory.getLogger(NdvComputation.class);

  /** The blob property whose value is the NDV estimate. */
  public static final String NDV_PROPERTY = "ndv";

  /**
   * The property of a blob recording the snapshot from which the NDV carried by the blob has been
   * computed.
   */
  public static final String RECOMPUTE_SNAPSHOT_ID_PROPERTY = "kafka.connect.recompute-snapshot-id";

  /**
   * The property of a blob recording how many rows have been read to compute the NDV of the blob
   * since the snapshot it was computed from.
   */
  public static final String SKETCHED_ROWS_PROPERTY = "kafka.connect.sketched-rows";

  static final String CREATED_BY = "iceberg-kafka-connect " + IcebergBuild.version();

  private NdvComputation() {}

  public static NdvResult compute(
      TableIdentifier identifier,
      Table table,
      long snapshotId,
      Set<Long> ownSnapshotIds,
      Set<String> ownChangeSetIds,
      List<StatisticsAnswer> answers,
      IcebergSinkConfig config,
      TableSinkConfig tableConfig,
      BooleanSupplier stopped) {
    try {
      return new Calculation(identifier, table, snapshotId, config, tableConfig, stopped)
          .run(ownSnapshotIds, ownChangeSetIds, answers);
    } catch (RuntimeException e) {
      // Failures are reported in the result rather than thrown.
      NdvResult.Kind kind = isStopped(stopped) ? NdvResult.Kind.STOPPED : NdvResult.Kind.ERROR;
      return NdvResult.builder(kind, snapshotId).failure(e).build();
    }
  }

  public static StatisticsFile writeFile(
      Table table, long snapshotId, UUID commitId, List<Blob> blobs) {
    // With a no-op callback, the caller is not told when the file is created.
    return writeFile(table, snapshotId, commitId, blobs, () -> {});
  }

  static StatisticsFile writeFile(
      Table table, long snapshotId, UUID commitId, List<Blob> blobs, Runnable onCreated) {
    // A Puffin file with no blobs is rejected before any output file is created.
    Preconditions.checkArgument(
        !blobs.isEmpty(), "Cannot write a statistics file of snapshot %s without blobs", snapshotId);
    String path = fileLocation(table, snapshotId, commitId);
    try (PuffinWriter writer =
        Puffin.write(new NotifyingOutputFile(table.io().newOutputFile(path), onCreated))
            .createdBy(CREATED_BY)
            .build()) {
      blobs.forEach(writer::add);
      // finish must come before the sizes and blob metadata below are read, since they describe
      // the completed file.
      writer.finish();
      return new GenericStatisticsFile(
          snapshotId,
          path,
          writer.fileSize(),
          writer.footerSize(),
          GenericBlobMetadata.from(writer.writtenBlobsMetadata()));
    } catch (IOException e) {
      // IO failures are rethrown unchecked. The output file may already exist by then; onCreated
      // reports that.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Runs a callback as soon as the output stream of the file is created, so that a file which is
   * only partially written can still be accounted for.
   */
  private static final class NotifyingOutputFile implements OutputFile {

    private final OutputFile delegate;
    private final Runnable onCreated;

    private NotifyingOutputFile(OutputFile delegate, Runnable onCreated) {
      this.delegate = delegate;
      this.onCreated = onCreated;
    }

    @Override
    public PositionOutputStream create() {
      PositionOutputStream stream = delegate.create();
      // The callback runs only after the delegate has created the stream. If creation throws, the
      // callback never fires. Once it has fired, a file may exist even if the write below fails.
      onCreated.run();
      return stream;
    }

    @Override
    public PositionOutputStream createOrOverwrite() {
      PositionOutputStream stream = delegate.createOrOverwrite();
      onCreated.run();
      return stream;
    }

    @Override
    public String location() {
      return delegate.location();
    }

    @Override
    public InputFile toInputFile() {
      return delegate.toInputFile();
    }
  }

  /**
   * The location to write a statistics file of the given snapshot to.
   *
   * <p>The commit id is part of the name, so that the location is unique per commit.
   */
  public static String fileLocation(Table table, long snapshotId, UUID commitId) {
    // Only tables exposing their operations have a metadata location to write to.
    Preconditions.checkArgument(
        table instanceof HasTableOperations,
        "Cannot locate the metadata of table %s",
        table);
    return ((HasTableOperations) table)
        .operations()
        .metadataFileLocation(String.format(Locale.ROOT, "stats-%d-%s.puffin", snapshotId, commitId));
  }

  /** The live count for the snapshot, or null when the summary does not carry it. */
  static Long live(Table table, Snapshot snapshot) {
    Map<String, String> summary = snapshot == null ? null : snapshot.summary();
    if (summary == null) {
      return null;
    }

    Long records = parseLong(summary.get("total-records"));
    // A summary without total-records, or with an unparsable value, yields null at any format
    // version.
    if (records == null || TableUtil.formatVersion(table) < 3) {
      // Below format 3, the total records are taken as they are.
      return records;
    }

    // The records hidden by deletion vectors do not count as live.
    Long positionDeletes = parseLong(summary.get("total-position-deletes"));
    if (positionDeletes == null) {
      return null;
    }
    // From format 3, deletion vectors hide rows, so they are subtracted: 100 records with 30
    // position deletes give 70 live. If the deletes outnumber the records, the result is clamped
    // to 0. A missing delete count gives null, not the raw total.
    return Math.max(0, records - positionDeletes);
  }

  /**
   * The share of the rows sketched by a blob which are no longer live.
   *
   * <p>Zero when the blob did not read any row.
   */
  static double stale(long live, long sketchedRows) {
    if (sketchedRows <= 0) {
      return 0.0;
    }
    // Example: 70 live rows against 100 sketched rows gives 0.3. When there are more live rows
    // than sketched rows, the ratio would be negative, so it is clamped to 0.
    return Math.max(0.0, 1.0 - ((double) live / sketchedRows));
  }

  /** The blob of the field among a statistics file, when it carries one. */
  static BlobMetadata blobOf(StatisticsFile record, int fieldId) {
    for (BlobMetadata blob : record.blobMetadata()) {
      Integer blobFieldId = NdvBaseline.thetaFieldId(blob.type(), blob.fields());
      // The null check must come first, because comparing the Integer with an int unboxes it. Only
      // the first matching blob is returned.
      if (blobFieldId != null && blobFieldId == fieldId) {
        return blob;
      }
    }
    return null;
  }

  private static Long parseLong(String value) {
    if (value == null) {
      return null;
    }

    try {
      // Surrounding whitespace is tolerated. A malformed value yields null instead of throwing, so
      // bad summaries or properties read as absent.
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static boolean isStopped(BooleanSupplier stopped) {
    // isInterrupted only reads the interrupt flag and does not clear it, so callers further up
    // still see the interrupt.
    return stopped.getAsBoolean() || Thread.currentThread().isInterrupted();
  }

  /**
   * The snapshot from which the NDV of a column has been computed, and how many rows have been
   * sketched since.
   */
  static class Recompute {

    private final long snapshotId;
    private final long sketchedRows;

    Recompute(long snapshotId, long sketchedRows) {
      this.snapshotId = snapshotId;
      this.sketchedRows = sketchedRows;
    }

    static Recompute fromProperties(Map<String, String> properties) {
      if (properties == null) {
        return null;
      }

      Long snapshotId = parseLong(properties.get(RECOMPUTE_SNAPSHOT_ID_PROPERTY));
      Long sketchedRows = parseLong(properties.get(SKETCHED_ROWS_PROPERTY));
      // Both properties must be present and parse, and the row count must not be negative.
      // Otherwise null is returned, and the caller falls back to the baseline snapshot.
      if (snapshotId == null || sketchedRows == null || sketchedRows < 0) {
        return null;
      }

      return new Recompute(snapshotId, sketchedRows);
    }

    long snapshotId() {
      return snapshotId;
    }

    long sketchedRows() {
      return sketchedRows;
    }
  }

  /** One computation of the NDV of a snapshot. */
  private static class Calculation {

    private final TableIdentifier identifier;
    private final Table table;
    private final long snapshotId;
    private final Snapshot snapshot;
    private final Schema schema;
    private final IcebergSinkConfig config;
    private final TableSinkConfig tableConfig;
    private final int lgK;
    private final BooleanSupplier stopped;

    private Calculation(
        TableIdentifier identifier,
        Table table,
        long snapshotId,
        IcebergSinkConfig config,
        TableSinkConfig tableConfig,
        BooleanSupplier stopped) {
      this.identifier = identifier;
      this.table = table;
      this.snapshotId = snapshotId;
      this.snapshot = table.snapshot(snapshotId);
      // This check must run before schemaFor, which needs the snapshot to exist.
      Preconditions.checkArgument(
          snapshot != null, "Cannot find snapshot %s of table %s", snapshotId, table.name());
      this.schema = SnapshotUtil.schemaFor(table, snapshotId);
      this.config = config;
      this.tableConfig = tableConfig;
      this.lgK = config.statisticsLgNominalEntries();
      this.stopped = stopped;
    }

    private NdvResult run(
        Set<Long> ownSnapshotIds, Set<String> ownChangeSetIds, List<StatisticsAnswer> answers) {
      List<Types.NestedField> columns =
          StatisticsColumns.resolve(
              identifier, schema, tableConfig.statisticsColumns(), config.schemaCaseInsensitive());
      // This is checked before the chain is resolved, so a table with no configured columns does
      // no snapshot or file work.
      if (columns.isEmpty()) {
        LOG.debug(
            "No NDV of table {} at snapshot {}: the set of columns is empty", table.name(), snapshotId);
        return result(NdvResult.Kind.NOT_NEEDED).build();
      }

      NdvChain chain = NdvChain.resolve(table, snapshotId, ownSnapshotIds, ownChangeSetIds, answers);
      if (chain.kind() == NdvChain.Kind.NO_BASELINE) {
        return result(NdvResult.Kind.MISSING_BASELINE)
            .cause("the chain of snapshots breaks before statistics to build NDV on")
            .build();
      }

      // Collected before loading the baseline so that a failed load still lists them.
      List<NdvResult.ColumnWithoutBaseline> withoutBaseline = Lists.newArrayList();
      // Columns without a baseline are listed only when the chain ends at a statistics file. They
      // are gathered before loading so that every failed-load result below still reports them.
      if (chain.kind() == NdvChain.Kind.BASE) {
        NdvBaseline.columnsWithoutBaseline(chain.base(), chain.baseSchema(), schema, columns)
            .forEach(
                (fieldId, reason) ->
                    withoutBaseline.add(
                        new NdvResult.ColumnWithoutBaseline(schema.findField(fieldId), reason)));
      }

      NdvBaseline base = NdvBaseline.load(table, chain.base(), chain.baseSchema(), schema, columns, stopped);
      NdvResult notLoaded = notLoaded(chain, base, withoutBaseline);
      if (notLoaded != null) {
        return notLoaded;
      }

      // Only columns that have a loaded baseline sketch get a blob. The others are reported
      // through withoutBaseline, not sketched from scratch.
      List<Types.NestedField> candidates = Lists.newArrayList();
      for (Types.NestedField column : columns) {
        if (base.sketches().containsKey(column.fieldId())) {
          candidates.add(column);
        }
      }

      if (candidates.isEmpty()) {
        return result(NdvResult.Kind.NO_BLOBS).withoutBaseline(withoutBaseline).build();
      }

      return sketch(chain, base, candidates, withoutBaseline);
    }

    /** The result when the baseline could not be loaded, or null when it was. */
    private NdvResult notLoaded(
        NdvChain chain, NdvBaseline base, List<NdvResult.ColumnWithoutBaseline> withoutBaseline) {
      switch (base.kind()) {
        case STOPPED:
          return result(NdvResult.Kind.STOPPED).withoutBaseline(withoutBaseline).failure(base.failure()).build();

        case FAILED:
          return result(NdvResult.Kind.ERROR).withoutBaseline(withoutBaseline).failure(base.failure()).build();

        case NO_BASELINE:
          return result(NdvResult.Kind.MISSING_BASELINE)
              .withoutBaseline(withoutBaseline)
              .cause("base statistics file " + chain.base().path() + " cannot be read")
              .failure(base.failure())
              .build();

        default:
          return null;
      }
    }

    private NdvResult sketch(
        NdvChain chain,
        NdvBaseline base,
        List<Types.NestedField> candidates,
        List<NdvResult.ColumnWithoutBaseline> withoutBaseline) {
      // The intermediate sketches are read first, because the read plan depends on which files
      // they already cover.
      IntermediateSketchSet intermediate =
          IntermediateSketchSet.read(table, chain.answers(), schema, candidates, lgK, stopped);
      if (intermediate.stopped()) {
        return result(NdvResult.Kind.STOPPED).withoutBaseline(withoutBaseline).build();
      } else if (intermediate.failure() != null) {
        return result(NdvResult.Kind.ERROR).withoutBaseline(withoutBaseline).failure(intermediate.failure()).build();
      }

      NdvReadPlan plan =
          NdvReadPlan.build(
              table,
              chain.gap(),
              chain.answers(),
              intermediate,
              candidates,
              config.statisticsGapMaxFiles(),
              config.statisticsGapMaxBytes(),
              stopped);
      // Over the configured gap limits, nothing is read, and only the gap size is reported.
      if (plan.kind() == NdvReadPlan.Kind.OVER_LIMIT) {
        return result(NdvResult.Kind.OVER_LIMIT)
            .withoutBaseline(withoutBaseline)
            .gap(plan.gapFiles(), plan.gapBytes())
            .build();
      } else if (plan.accepted().isEmpty()) {
        return result(NdvResult.Kind.NO_BLOBS).withoutBaseline(withoutBaseline).rejected(plan.rejected()).build();
      }

      NdvReadPlan.Recount recount = plan.read(table, schema, lgK, stopped);
      switch (recount.status()) {
        case STOPPED:
          return result(NdvResult.Kind.STOPPED)
              .withoutBaseline(withoutBaseline)
              .rejected(plan.rejected())
              .failure(recount.failure())
              .read(recount.filesRead(), recount.bytesRead())
              .build();

        case FAILED:
          return result(NdvResult.Kind.ERROR)
              .withoutBaseline(withoutBaseline)
              .rejected(plan.rejected())
              .failure(recount.failure())
              .read(recount.filesRead(), recount.bytesRead())
              .build();

        default:
          break;
      }

      List<Blob> blobs = Lists.newArrayList();
      List<NdvResult.StaleColumn> staleColumns = Lists.newArrayList();
      // The live count is computed once and shared by every column's NDV cap and stale ratio.
      Long live = NdvComputation.live(table, snapshot);

      for (Types.NestedField column : plan.accepted()) {
        int fieldId = column.fieldId();
        CompactSketch sketch =
            union(
                column,
                base.sketches().get(fieldId),
                intermediate.sketch(fieldId),
                recount.sketches().get(fieldId),
                readsInitialDefault(chain, intermediate, column));

        // The rows sketched since the origin, plus the ones read now.
        Recompute origin = origin(chain, fieldId);
        // Example: an origin with 1000 sketched rows, 200 rows covered by intermediate sketches
        // and 50 rows read now gives 1250.
        long sketchedRows = origin.sketchedRows()
            + intermediate.coveredRows(fieldId)
            + recount.rowsRead(fieldId);
        blobs.add(blob(fieldId, sketch, live, origin.snapshotId(), sketchedRows));

        // Without a live count the ratio is 0, so the column is never reported stale.
        double ratio = live == null ? 0.0 : stale(live, sketchedRows);
        // The comparison is strict, so a ratio exactly equal to the configured value is not
        // reported.
        if (ratio > config.statisticsStaleDeletedRatio()) {
          staleColumns.add(new NdvResult.StaleColumn(column, ratio, origin.snapshotId()));
        }
      }

      if (live == null) {
        LOG.debug("No stale ratio of table {} at snapshot {}: its summary has no total records",
            table.name(),
            snapshotId);
      }

      return result(NdvResult.Kind.BLOBS)
          .blobs(blobs)
          .withoutBaseline(withoutBaseline)
          .rejected(plan.rejected())
          .staleColumns(staleColumns)
          .read(recount.filesRead(), recount.bytesRead())
          .build();
    }

    /**
     * The union of the baseline sketch, the sketch covering the gap, the sketch of the recounted
     * data files and, when some rows read as the initial default of the column, that default.
     */
    private CompactSketch union(
        Types.NestedField column,
        Sketch initial,
        CompactSketch covered,
        UpdateSketch recounted,
        boolean withInitialDefault) {
      // The nominal entries are 2^lgK; for example, lgK 12 gives 4096.
      Union union = SetOperation.builder().setNominalEntries(1 << lgK).buildUnion();
      union.union(initial);
      if (covered != null) {
        union.union(covered);
      }
      if (recounted != null) {
        union.union(recounted);
      }
      // The default is added as a single value through its own sketch, so rows that never stored
      // the column still count it once.
      if (withInitialDefault) {
        UpdateSketch defaults = SketchValues.newSketch(lgK);
        SketchValues.update(defaults, SketchValues.toByteBuffer(column.type().asPrimitiveType(), column.initialDefault()));
        union.union(defaults);
      }
      return union.getResult();
    }

    /**
     * Whether the initial default of the column must be counted as one of its distinct values.
     */
    private boolean readsInitialDefault(
        NdvChain chain, IntermediateSketchSet intermediate, Types.NestedField column) {
      if (column.initialDefault() == null) {
        return false;
      } else if (intermediate.hasRowsWithout(column.fieldId())) {
        // Some rows were written without the column and read as its default.
        return true;
      } else if (chain.kind() == NdvChain.Kind.BASE
          && chain.baseSchema().findField(column.fieldId()) == null) {
        // The baseline predates the column: its rows, if any, read as the default.
        Long liveBase = live(table, table.snapshot(chain.base().snapshotId()));
        // An unknown live count is treated as having rows. Only a known count of 0 leaves the
        // default out.
        return liveBase == null || liveBase > 0;
      } else {
        return false;
      }
    }

    /**
     * The origin recorded by the baseline blob of the column; otherwise the baseline snapshot with
     * its live rows, or this snapshot with no rows when there is no baseline.
     */
    private Recompute origin(NdvChain chain, int fieldId) {
      // Without a baseline, the origin is this snapshot with no rows sketched before it.
      if (chain.kind() != NdvChain.Kind.BASE) {
        return new Recompute(snapshotId, 0L);
      }

      StatisticsFile record = chain.base();
      // A recorded origin is looked up only when the baseline schema has the field.
      if (chain.baseSchema().findField(fieldId) != null) {
        BlobMetadata blob = blobOf(record, fieldId);
        Recompute recompute = blob == null ? null : Recompute.fromProperties(blob.properties());
        if (recompute != null) {
          return recompute;
        }
      }

      // Without a recorded origin, the baseline counts from its own snapshot and its live rows.
      Long liveBase = live(table, table.snapshot(record.snapshotId()));
      // An unknown live count of the baseline counts as 0 sketched rows.
      return new Recompute(record.snapshotId(), liveBase == null ? 0 : liveBase);
    }

    private Blob blob(
        int fieldId, CompactSketch sketch, Long live, long recomputeSnapshotId, long sketchedRows) {
      // The NDV cannot exceed the live row count.
      long estimate = (long) sketch.getEstimate();
      long ndv = live == null ? estimate : Math.min(estimate, live);

      // The blob is stamped with this snapshot's id and sequence number. Its recompute and
      // sketched-rows properties are what Recompute.fromProperties reads back when this file later
      // serves as a baseline.
      return new Blob(
          StandardBlobTypes.APACHE_DATASKETCHES_THETA_V1,
          ImmutableList.of(fieldId),
          snapshotId,
          snapshot.sequenceNumber(),
          ByteBuffer.wrap(sketch.toByteArray()),
          PuffinCompressionCodec.ZSTD,
          ImmutableMap.of(
              NDV_PROPERTY,
              Long.toString(ndv),
              RECOMPUTE_SNAPSHOT_ID_PROPERTY,
              Long.toString(recomputeSnapshotId),
              SKETCHED_ROWS_PROPERTY,
              Long.toString(sketchedRows)));
    }

    private NdvResult.Builder result(NdvResult.Kind kind) {
      return NdvResult.builder(kind, snapshotId);
    }
  }
}
