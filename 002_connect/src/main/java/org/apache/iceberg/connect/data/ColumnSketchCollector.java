package org.apache.iceberg.connect.data;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.datasketches.theta.UpdateSketch;
import org.apache.iceberg.IcebergBuild;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.events.SketchFile;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.puffin.Blob;
import org.apache.iceberg.puffin.Puffin;
import org.apache.iceberg.puffin.PuffinCompressionCodec;
import org.apache.iceberg.puffin.PuffinWriter;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableMap;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects per-column theta sketches of the rows written to a table and writes them as a single
 * Puffin file per commit.
 *
 * <p>Any failure drops the table's statistics for the commit. Schema changes carry the sketches of
 * the shared columns across: a changed type of an already sketched column drops its statistics,
 * and columns added later are sketched only when their field ids are above the highest id known so
 * far.
 */
public class ColumnSketchCollector {

  private static final Logger LOG = LoggerFactory.getLogger(ColumnSketchCollector.class);

  public static final String STATS_DIR = "stats";
  public static final String LAST_COLUMN_ID_PROPERTY = "last-column-id";
  public static final String ROW_COUNT_PROPERTY = "row-count";
  public static final String TYPE_PROPERTY = "type";

  private static final String CREATED_BY =
      "iceberg-kafka-connect " + IcebergBuild.version();

  private final TableIdentifier identifier;
  private final Table table;
  private final String stagingDirectory;
  private final String taskId;
  private final int lgK;
  private final List<String> explicitColumns;
  private final boolean caseInsensitive;

  private List<Column> valid = Lists.newArrayList();
  private final Set<Integer> invalid = Sets.newHashSet();
  private int lastColumnId;
  private long rowCount = 0;
  private boolean failed = false;

  public ColumnSketchCollector(
      TableIdentifier identifier,
      Table table,
      String stagingDirectory,
      String taskId,
      int lgK,
      List<String> explicitColumns,
      boolean caseInsensitive,
      Schema schema) {
    this.identifier = identifier;
    this.table = table;
    this.stagingDirectory = stagingDirectory;
    this.taskId = taskId;
    this.lgK = lgK;
    this.explicitColumns = explicitColumns;
    this.caseInsensitive = caseInsensitive;

    try {
      // Columns count as new only when their ids are above this. For example, with 5 here a later
      // field 6 is sketched but an unsketched field 3 is not.
      this.lastColumnId = schema.highestFieldId();
      Map<Integer, Integer> positions = positions(schema);
      for (Types.NestedField field : resolve(schema)) {
        // The positions cover only top-level columns. A resolved field outside them unboxes a
        // null, and a non-primitive type fails in Column. Either failure drops the whole table.
        valid.add(
            new Column(field, SketchValues.newSketch(lgK), positions.get(field.fieldId())));
      }
    } catch (RuntimeException e) {
      // Once failed, update and schemaChanged do nothing and write returns null. Nothing here
      // resets the flag.
      fail(e);
    }
  }

  /**
   * Adds a row to the sketches of the selected columns. A value that cannot be read or hashed
   * drops its column's statistics for the commit; any other failure drops the table's statistics.
   */
  public void update(Record row) {
    if (failed) {
      return;
    }

    try {
      // Counted before the columns, so the row count includes rows whose values a column failed to
      // hash.
      rowCount++;
      Iterator<Column> iterator = valid.iterator();
      while (iterator.hasNext()) {
        Column column = iterator.next();
        if (column.position < 0) {
          // the column is gone from the schema: its sketch is kept but no longer updated
          continue;
        }

        try {
          ByteBuffer bytes = SketchValues.toByteBuffer(column.type, row.get(column.position));
          SketchValues.update(column.sketch, bytes);
        } catch (RuntimeException e) {
          // Only this column is dropped. Recording it as invalid keeps a later schema change from
          // bringing it back.
          iterator.remove();
          invalid.add(column.fieldId);
          LOG.warn(
              "Statistics of column {} (field id {}) of table {} are dropped for this commit: cannot read or hash a value of type {}",
              column.name,
              column.fieldId,
              identifier,
              column.type,
              e);
        }
      }
    } catch (RuntimeException e) {
      fail(e);
    }
  }

  /**
   * Applies a schema change: columns of the old schema missing from the new one keep their
   * sketches, columns of the new schema with the same field id and an equal type keep collecting,
   * new columns are collected when their field ids are above the highest id known so far, and
   * others are dropped.
   */
  public void schemaChanged(Schema schema) {
    if (failed) {
      return;
    }

    try {
      Map<Integer, Column> byId = Maps.newHashMap();
      valid.forEach(column -> byId.put(column.fieldId, column));
      Map<Integer, Integer> positions = positions(schema);
      Set<Integer> selected = Sets.newHashSet();
      List<Column> next = Lists.newArrayList();

      for (Types.NestedField field : resolve(schema)) {
        int fieldId = field.fieldId();
        selected.add(fieldId);
        Column column = byId.get(fieldId);
        // Checked first, so a dropped column stays dropped even if its type is unchanged.
        if (invalid.contains(fieldId)) {
          // the statistics of this column were already dropped
        } else if (column != null && column.type.equals(field.type())) {
          // Refreshed because the new schema may order its columns differently.
          column.position = positions.get(fieldId);
          next.add(column);
        } else if (column == null && fieldId > lastColumnId) {
          next.add(
              new Column(
                  field, SketchValues.newSketch(lgK), positions.get(fieldId)));
        } else {
          // changed type, or a column whose id is not newer than the known ones
          invalid.add(fieldId);
        }
      }

      // Handles sketched columns that the new schema no longer selects.
      for (Column column : valid) {
        if (selected.contains(column.fieldId)) {
          continue;
        }

        // Looks up the id anywhere in the schema, not only among the selected columns.
        if (schema.findField(column.fieldId) == null) {
          // the column is gone from the schema: keep its sketch without updating it
          column.position = -1;
          next.add(column);
        } else {
          // the column is still in the schema but no longer selected: drop its statistics
          invalid.add(column.fieldId);
        }
      }

      this.valid = next;
      // Never decreases. If a schema drops its highest field, a reused lower id still counts as
      // not new.
      this.lastColumnId = Math.max(lastColumnId, schema.highestFieldId());
    } catch (RuntimeException e) {
      fail(e);
    }
  }

  /** Writes the sketches of the valid columns into a Puffin file, or returns null when no file was
   * written. A failure deletes the partial file. */
  public SketchFile write(UUID commitId) {
    if (failed) {
      return null;
    }

    // Declared outside the try so the catch can delete a partially written file.
    String path = null;
    try {
      path = path(commitId);
      PuffinWriter writer =
          Puffin.write(table.io().newOutputFile(path))
              .createdBy(CREATED_BY)
              .set(LAST_COLUMN_ID_PROPERTY, String.valueOf(lastColumnId))
              .set(ROW_COUNT_PROPERTY, String.valueOf(rowCount))
              .compressBlobs(PuffinCompressionCodec.NONE)
              .build();

      SketchFile file;
      // Closing is guaranteed even when adding a blob fails. The file and footer sizes are read
      // only after finish.
      try (writer) {
        for (Column column : valid) {
          // The -1 values are the snapshot id and sequence number. Each sketch is stored in its
          // compact serialized form.
          writer.add(
              new Blob(
                  "apache-datasketches-theta-v1",
                  ImmutableList.of(column.fieldId),
                  -1L,
                  -1L,
                  ByteBuffer.wrap(column.sketch.compact().toByteArray()),
                  PuffinCompressionCodec.NONE,
                  ImmutableMap.of(TYPE_PROPERTY, column.type.toString())));
        }

        writer.finish();
        file = new SketchFile(path, writer.fileSize(), writer.footerSize());
      }

      LOG.debug(
          "Wrote intermediate statistics file {} of table {} with {} blobs",
          path,
          identifier,
          valid.size());
      return file;
    } catch (Exception e) {
      LOG.warn(
          "Failed to write intermediate statistics file {} of table {}, its data files will be read by the coordinator instead",
          path,
          identifier,
          e);
      // Does nothing when the path itself could not be built.
      deleteQuietly(path);
      return null;
    }
  }

  private String path(UUID commitId) {
    // commit id, the task id when known, and a random suffix
    StringBuilder name = new StringBuilder().append(commitId).append('-');
    if (taskId != null) {
      name.append(taskId).append('-');
    }
    // The random suffix keeps names distinct across repeated writes for the same commit and task.
    name.append(UUID.randomUUID()).append(".puffin");
    // For commit c and task 3, this gives "<staging>/stats/c-3-<random>.puffin". Without a task id
    // it gives "<staging>/stats/c-<random>.puffin".
    return stagingDirectory + "/" + STATS_DIR + "/" + name;
  }

  private void deleteQuietly(String path) {
    if (path == null) {
      return;
    }

    try {
      table.io().deleteFile(path);
    } catch (RuntimeException e) {
      // A failed cleanup is only logged, and write still returns null.
      LOG.debug("Failed to delete intermediate statistics file {}", path, e);
    }
  }

  private List<Types.NestedField> resolve(Schema schema) {
    return StatisticsColumns.resolve(identifier, schema, explicitColumns, caseInsensitive);
  }

  private static Map<Integer, Integer> positions(Schema schema) {
    Map<Integer, Integer> positions = Maps.newHashMap();
    List<Types.NestedField> columns = schema.columns();
    for (int pos = 0; pos < columns.size(); pos++) {
      // Maps a field id to its index among top-level columns. update reads rows by this index.
      positions.put(columns.get(pos).fieldId(), pos);
    }

    return positions;
  }

  private void fail(RuntimeException cause) {
    // drop all statistics of the table for this commit
    this.failed = true;
    // Clears the sketches so nothing partial can be written.
    this.valid = Lists.newArrayList();
    LOG.warn(
        "Statistics of table {} are dropped for this commit: failed to collect sketches",
        identifier,
        cause);
  }

  private static class Column {
    private final int fieldId;
    private final String name;
    private final Type.PrimitiveType type;
    private final UpdateSketch sketch;
    private int position;

    private Column(Types.NestedField field, UpdateSketch sketch, int position) {
      this.fieldId = field.fieldId();
      this.name = field.name();
      // Fails for a non-primitive field. The callers catch this and drop the table's statistics.
      this.type = field.type().asPrimitiveType();
      this.sketch = sketch;
      this.position = position;
    }
  }
}
