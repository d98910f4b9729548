package org.apache.iceberg.connect.data;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.datasketches.memory.Memory;
import org.apache.datasketches.theta.CompactSketch;
import org.apache.datasketches.theta.SetOperation;
import org.apache.datasketches.theta.Sketch;
import org.apache.datasketches.theta.Sketches;
import org.apache.datasketches.theta.Union;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.events.SketchFile;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.puffin.BlobMetadata;
import org.apache.iceberg.puffin.FileMetadata;
import org.apache.iceberg.puffin.Puffin;
import org.apache.iceberg.puffin.PuffinReader;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.apache.iceberg.types.Types;
import org.apache.iceberg.util.ByteBuffers;
import org.apache.iceberg.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The intermediate sketches that {@link ColumnSketchCollector} wrote for the answers of a chain:
 * which answers they cover for a column, the union of their sketches and the rows they cover.
 */
public class IntermediateSketchSet {

  private static final Logger LOG = LoggerFactory.getLogger(IntermediateSketchSet.class);

  /** How a sketch file covers a column for one answer. */
  public enum Coverage {
    /** No file, no blob, a blob of another type, or an unreadable file: its data must be read. */
    UNCOVERED,
    /** A blob of the column covers the answer's rows. */
    COVERED,
    /** The rows were written before the column existed; they read as its initial default. */
    WITHOUT_COLUMN
  }

  /** A sketch file that could be read: its row count, last column id and theta blobs by field. */
  private static class Read {
    private final long rowCount;
    private final int lastColumnId;
    private final Map<Integer, Sketch> sketches;

    private Read(long rowCount, int lastColumnId, Map<Integer, Sketch> sketches) {
      this.rowCount = rowCount;
      this.lastColumnId = lastColumnId;
      this.sketches = sketches;
    }
  }

  // by location; files that cannot be read are absent
  private final Map<String, Read> files = Maps.newHashMap();
  private final Map<Integer, CompactSketch> unions = Maps.newHashMap();
  private final Map<Integer, Long> coveredRows = Maps.newHashMap();
  private final Map<Integer, Boolean> rowsWithout = Maps.newHashMap();
  private boolean stopped = false;
  private Throwable failure = null;

  private IntermediateSketchSet() {}

  public static IntermediateSketchSet read(
      Table table,
      List<StatisticsAnswer> answers,
      Schema schema,
      List<Types.NestedField> columns,
      int lgK,
      BooleanSupplier stopped) {
    IntermediateSketchSet set = new IntermediateSketchSet();
    Set<Integer> fieldIds = Sets.newHashSet(Lists.transform(columns, Types.NestedField::fieldId));
    try {
      for (StatisticsAnswer answer : answers) {
        SketchFile file = answer.sketchFile();
        if (file == null || set.files.containsKey(file.location())) {
          continue;
        }

        if (stopped.getAsBoolean() || Thread.currentThread().isInterrupted()) {
          set.stopped = true;
          return set;
        }

        Read read = readFile(table.io(), file, schema, fieldIds);
        if (read != null) {
          set.files.put(file.location(), read);
        }
      }

      for (Types.NestedField column : columns) {
        int fieldId = column.fieldId();
        Union union = SetOperation.builder().setNominalEntries(1 << lgK).buildUnion();
        long rows = 0L;
        boolean covered = false;
        for (Read read : set.files.values()) {
          Coverage coverage = coverage(read, fieldId);
          if (coverage == Coverage.COVERED) {
            union.union(read.sketches.get(fieldId));
            covered = true;
          } else if (coverage == Coverage.WITHOUT_COLUMN) {
            set.rowsWithout.put(fieldId, true);
          }

          if (coverage != Coverage.UNCOVERED) {
            rows += read.rowCount;
          }
        }

        if (covered) {
          set.unions.put(fieldId, union.getResult());
        }
        set.coveredRows.put(fieldId, rows);
      }
    } catch (RuntimeException e) {
      set.failure = e;
    }

    return set;
  }

  /** Reads a sketch file, or returns null when it cannot be read. */
  private static Read readFile(FileIO io, SketchFile file, Schema schema, Set<Integer> fieldIds) {
    try (PuffinReader reader =
        Puffin.read(io.newInputFile(file.location(), file.fileSize()))
            .withFileSize(file.fileSize())
            .withFooterSize(file.footerSize())
            .build()) {
      FileMetadata metadata = reader.fileMetadata();
      long rowCount =
          Long.parseLong(metadata.properties().get(ColumnSketchCollector.ROW_COUNT_PROPERTY));
      int lastColumnId =
          Integer.parseInt(
              metadata.properties().get(ColumnSketchCollector.LAST_COLUMN_ID_PROPERTY));

      Map<Integer, BlobMetadata> selected = Maps.newHashMap();
      for (BlobMetadata blob : metadata.blobs()) {
        Integer fieldId = NdvBaseline.thetaFieldId(blob.type(), blob.inputFields());
        // a blob of another type than the column's covers nothing
        if (fieldId != null
            && fieldIds.contains(fieldId)
            && String.valueOf(schema.findType(fieldId))
                .equals(blob.properties().get(ColumnSketchCollector.TYPE_PROPERTY))) {
          selected.putIfAbsent(fieldId, blob);
        }
      }

      Map<Integer, Sketch> sketches = Maps.newHashMap();
      for (Pair<BlobMetadata, ByteBuffer> blob :
          reader.readAll(ImmutableList.copyOf(selected.values()))) {
        sketches.put(
            blob.first().inputFields().get(0),
            Sketches.wrapSketch(Memory.wrap(ByteBuffers.toByteArray(blob.second()))));
      }

      return new Read(rowCount, lastColumnId, sketches);
    } catch (Exception e) {
      LOG.warn(
          "Cannot read intermediate statistics file {}, its data files are read instead",
          file.location(),
          e);
      return null;
    }
  }

  private static Coverage coverage(Read read, int fieldId) {
    if (read == null) {
      return Coverage.UNCOVERED;
    } else if (fieldId > read.lastColumnId) {
      return Coverage.WITHOUT_COLUMN;
    }

    return read.sketches.containsKey(fieldId) ? Coverage.COVERED : Coverage.UNCOVERED;
  }

  public boolean stopped() {
    return stopped;
  }

  public Throwable failure() {
    return failure;
  }

  /** The union of the sketches covering the field, or null when no file covers it. */
  public CompactSketch sketch(int fieldId) {
    return unions.get(fieldId);
  }

  /** The rows of the answers covered for the field. */
  public long coveredRows(int fieldId) {
    return coveredRows.getOrDefault(fieldId, 0L);
  }

  /** Whether covered rows were written before the field existed. */
  public boolean hasRowsWithout(int fieldId) {
    return rowsWithout.getOrDefault(fieldId, false);
  }

  public Coverage coverage(StatisticsAnswer answer, int fieldId) {
    SketchFile file = answer.sketchFile();
    return coverage(file == null ? null : files.get(file.location()), fieldId);
  }

  /** Deletes the sketch files, best effort, until stopped. */
  public static void delete(
      FileIO io, Set<String> locations, TableIdentifier table, BooleanSupplier stopped, Logger log) {
    for (String location : locations) {
      if (stopped.getAsBoolean()) {
        log.debug("Stopped deleting the intermediate statistics files of table {}", table);
        return;
      }

      try {
        io.deleteFile(location);
      } catch (RuntimeException e) {
        log.warn("Failed to delete intermediate statistics file {} of table {}", location, table, e);
      }
    }
  }
}
