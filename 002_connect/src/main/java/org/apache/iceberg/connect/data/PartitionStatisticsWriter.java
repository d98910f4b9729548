package org.apache.iceberg.connect.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.iceberg.FileFormat;
import org.apache.iceberg.InternalData;
import org.apache.iceberg.PartitionStatisticsFile;
import org.apache.iceberg.PartitionStatsHandler;
import org.apache.iceberg.Partitioning;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableProperties;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.TableSinkConfig;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;
import org.apache.iceberg.relocated.com.google.common.base.Throwables;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.apache.iceberg.util.SnapshotUtil;
import org.slf4j.Logger;

/**
 * Computes the partition statistics file of a snapshot, to be registered in the table. A table
 * format without an internal writer is skipped, with a warning the first time it is seen.
 */
final class PartitionStatisticsWriter {

  /**
   * Every method throws and the location is a fixed label, so no path is ever touched when the
   * probe is handed out.
   */
  private static final OutputFile PROBE_FILE =
      new OutputFile() {
        @Override
        public PositionOutputStream create() {
          throw new UnsupportedOperationException("Cannot create the probe file");
        }

        @Override
        public PositionOutputStream createOrOverwrite() {
          throw new UnsupportedOperationException("Cannot create the probe file");
        }

        @Override
        public String location() {
          return "partition-statistics-format-probe";
        }

        @Override
        public InputFile toInputFile() {
          throw new UnsupportedOperationException("Cannot read the probe file");
        }
      };

  private final Logger log;
  /**
   * Tables already warned about; a concurrent set because all calls on this writer share it.
   */
  private final Set<TableIdentifier> unsupportedFormatWarned = Sets.newConcurrentHashSet();

  PartitionStatisticsWriter(Logger log) {
    this.log = log;
  }

  /** The outcome of computing the partition statistics of a snapshot. */
  static final class Computed {
    private final PartitionStatisticsFile file;
    private final Throwable failure;

    private Computed(PartitionStatisticsFile file, Throwable failure) {
      this.file = file;
      this.failure = failure;
    }

    /** The computed file to register, or null when there is nothing to register. */
    PartitionStatisticsFile file() {
      return file;
    }

    /** The failure that prevented computing the file, or null. */
    Throwable failure() {
      return failure;
    }
  }

  /**
   * Whether the partition statistics of the snapshot still have to be computed and registered: they
   * must be enabled, the table partitioned, the snapshot without partition statistics yet, and the
   * table's write format must have an internal writer.
   */
  boolean needed(
      TableIdentifier identifier, Table table, long snapshotId, TableSinkConfig tableConfig) {
    return tableConfig.partitionStatsEnabled()
        && Partitioning.isPartitioned(table)
        && !StatisticsRecords.hasPartitionStatistics(table, snapshotId)
        && formatSupported(identifier, table);
  }

  private boolean formatSupported(TableIdentifier identifier, Table table) {
    // A table without the property is taken as parquet.
    String format = table.properties().getOrDefault(TableProperties.DEFAULT_FILE_FORMAT, "parquet");
    if (hasInternalWriter(format)) {
      // The format works again: the next occurrence has to be warned about again.
      unsupportedFormatWarned.remove(identifier);
      return true;
    }

    // add is true only the first time, so one warning per run of unsupported checks, then debug
    // lines until the format works again.
    if (unsupportedFormatWarned.add(identifier)) {
      log.warn(
          "Not writing the partition statistics of table {}: format {} ({}) is not supported for them",
          identifier,
          format,
          TableProperties.DEFAULT_FILE_FORMAT);
    } else {
      log.debug(
          "Not writing the partition statistics of table {}: format {} is not supported",
          identifier,
          format);
    }

    return false;
  }

  /**
   * Computes the partition statistics of the snapshot and returns the file that still has to be
   * registered in the table. Nothing is returned when the partition statistics are empty or the
   * file is already registered.
   *
   * <p>Failures are propagated when the writer is stopping, and are returned otherwise.
   */
  Computed compute(
      TableIdentifier identifier, Table table, long snapshotId, BooleanSupplier stopped) {
    // Decided before computing, so that only a full computation is timed and logged.
    boolean full = withoutAncestorFile(table, snapshotId);
    if (full) {
      log.info(
          "Computing the partition statistics of table {} at snapshot {} in full: no ancestor has partition statistics",
          identifier,
          snapshotId);
    }

    long start = System.nanoTime();
    PartitionStatisticsFile file;
    try {
      file = PartitionStatsHandler.computeAndWriteStatsFile(table, snapshotId);
    } catch (IOException | RuntimeException | LinkageError e) {
      if (stopped.getAsBoolean()) {
        // throwIfUnchecked rethrows runtime exceptions and errors, so the cast below is only
        // reached for an IOException.
        Throwables.throwIfUnchecked(e);
        throw new UncheckedIOException((IOException) e);
      }

      return new Computed(null, e);
    }

    if (full) {
      log.info(
          "Computed the partition statistics of table {} at snapshot {} in full in {} ms",
          identifier,
          snapshotId,
          TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    }

    if (file == null) {
      log.debug(
          "No partition statistics of table {} at snapshot {}: they are empty",
          identifier,
          snapshotId);
      return new Computed(null, null);
    }

    // A match needs both the same snapshot id and the same path.
    if (isRegistered(table, file)) {
      log.debug(
          "Partition statistics of table {} at snapshot {} are already registered: {}",
          identifier,
          snapshotId,
          file.path());
      return new Computed(null, null);
    }

    return new Computed(file, null);
  }

  /** Whether a file for the same snapshot and path is already registered in the table. */
  static boolean isRegistered(Table table, PartitionStatisticsFile file) {
    return table.partitionStatisticsFiles().stream()
        .anyMatch(
            registered ->
                registered.snapshotId() == file.snapshotId()
                    && registered.path().equals(file.path()));
  }

  /**
   * Whether there is an internal writer for the format. Asking for a writer to the probe file never
   * creates it.
   */
  private static boolean hasInternalWriter(String format) {
    try {
      InternalData.write(FileFormat.fromString(format), PROBE_FILE);
      return true;
    } catch (IllegalArgumentException | UnsupportedOperationException e) {
      return false;
    }
  }

  /**
   * Whether no ancestor of the snapshot has partition statistics, so that the whole table has to be
   * computed.
   */
  private static boolean withoutAncestorFile(Table table, long snapshotId) {
    Set<Long> withFile = Sets.newHashSet();
    table.partitionStatisticsFiles().forEach(file -> withFile.add(file.snapshotId()));
    // No file at all: the ancestry walk is skipped.
    if (withFile.isEmpty()) {
      return true;
    }

    // The walk starts at the snapshot itself; a file of a snapshot outside its ancestry does not
    // count.
    for (Snapshot snapshot : SnapshotUtil.ancestorsOf(snapshotId, table::snapshot)) {
      if (withFile.contains(snapshot.snapshotId())) {
        return false;
      }
    }

    return true;
  }
}
