/*
 * Reads Iceberg records back from Avro, Parquet and ORC data files and from staged change files. A
 * bare DataFile is wrapped in WholeFile, a task spanning the entire file, and passed to the
 * task-based reader. That reader builds a format-specific reader that projects the requested
 * schema, applies the name mapping and limits itself to the task's byte range. It fills identity
 * partition and metadata columns from constants rather than from the file. Staged change files are
 * read with an extra trailing operation column. Rows are then filtered to those whose operation
 * adds values and projected back to the requested columns.
 */
package org.apache.iceberg.connect.data;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.iceberg.ContentScanTask;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.MetadataColumns;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableProperties;
import org.apache.iceberg.avro.Avro;
import org.apache.iceberg.connect.data.copyonwrite.StagedChangeFileReader;
import org.apache.iceberg.connect.events.StagedChangeFile;
import org.apache.iceberg.data.IdentityPartitionConverters;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.avro.PlannedDataReader;
import org.apache.iceberg.data.orc.GenericOrcReader;
import org.apache.iceberg.data.parquet.GenericParquetReaders;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.mapping.NameMapping;
import org.apache.iceberg.mapping.NameMappingParser;
import org.apache.iceberg.orc.ORC;
import org.apache.iceberg.parquet.Parquet;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.TypeUtil;
import org.apache.iceberg.types.Types;
import org.apache.iceberg.util.ByteBuffers;
import org.apache.iceberg.util.PartitionUtil;

/** Reads data files and staged change files back into Iceberg records. */
public class StatisticsFileReaders {
  private StatisticsFileReaders() {}

  /**
   * Returns null when the table has no default name mapping property set.
   */
  public static NameMapping nameMapping(Table table) {
    String json = table.properties().get(TableProperties.DEFAULT_NAME_MAPPING);
    return json != null ? NameMappingParser.fromJson(json) : null;
  }

  public static CloseableIterable<Record> dataFile(
      FileIO io,
      DataFile file,
      PartitionSpec spec,
      Schema projection,
      NameMapping nameMapping) {

    // WholeFile starts at offset 0 and has the file's full size as its length, so the split covers
    // every row of the file.
    return dataFile(io, new WholeFile(file, spec), projection, nameMapping);
  }

  public static CloseableIterable<Record> dataFile(
      FileIO io,
      ContentScanTask<DataFile> task,
      Schema projection,
      NameMapping nameMapping) {

    // The constants map is built from the task, so its file and spec supply the values of identity
    // partition and metadata columns.
    InputFile input = io.newInputFile(task.file());

    // the constant values of identity partition columns and metadata columns
    Map<Integer, ?> partition =
        PartitionUtil.constantsMap(task, StatisticsFileReaders::genericValue);

    // Each format branch uses the same projection, name mapping and split bounds. Any other format
    // throws UnsupportedOperationException, naming the format and the file location.
    switch (task.file().format()) {
      case AVRO:
        return Avro.read(input)
            .project(projection)
            .createResolvingReader(schema -> PlannedDataReader.create(schema, partition))
            .withNameMapping(nameMapping)
            .split(task.start(), task.length())
            .build();

      case PARQUET:
        return Parquet.read(input)
            .project(projection)
            .createReaderFunc(
                fileSchema -> GenericParquetReaders.buildReader(projection, fileSchema, partition))
            .withNameMapping(nameMapping)
            .split(task.start(), task.length())
            .build();

      case ORC:
        // constant and metadata columns are not read from the file
        Schema withoutConstants =
            TypeUtil.selectNot(
                projection, Sets.union(partition.keySet(), MetadataColumns.metadataFieldIds()));

        // ORC is asked only for the columns without constants, while the reader function is still
        // built against the full projection, so constant columns are filled from the map.
        return ORC.read(input)
            .project(withoutConstants)
            .createReaderFunc(
                fileSchema -> GenericOrcReader.buildReader(projection, fileSchema, partition))
            .withNameMapping(nameMapping)
            .split(task.start(), task.length())
            .build();

      default:
        throw new UnsupportedOperationException(
            "Cannot read " + task.file().format() + " file: " + task.file().location());
    }
  }

  // The records of a staged change file whose operation adds values, projected to the requested
  // columns.
  public static CloseableIterable<Record> stagedFile(
      FileIO io, StagedChangeFile file, Schema projection) {

    // readSchema is the projection followed by _op, so the op position equals the projection's
    // column count. For example, 3 projected columns give 4 read columns and opPosition 3.
    Schema readSchema = withOp(projection);
    int opPosition = readSchema.columns().size() - 1;

    // Filtering happens before the projection, because opPosition indexes the read schema, which
    // still holds the operation column.
    CloseableIterable<Record> rows =
        CloseableIterable.filter(
            stagedFileWithOp(io, file, projection),
            row -> addsValues(row.get(opPosition, Integer.class)));

    // drops the trailing operation column
    RecordProjection projector = RecordProjection.create(readSchema, projection);
    return CloseableIterable.transform(rows, projector::wrap);
  }

  static CloseableIterable<Record> stagedFileWithOp(
      FileIO io, StagedChangeFile file, Schema projection) {
    // Returns the rows unfiltered and with the operation column still attached, for callers that
    // need to see every operation.
    return StagedChangeFileReader.open(io, file, withOp(projection));
  }

  // operation codes 0 and 1 add values
  static boolean addsValues(Integer op) {
    // A null operation counts as not adding values. Any code other than 0 or 1, such as 2, also
    // returns false.
    return op != null && (op.intValue() == 0 || op.intValue() == 1);
  }

  // Appends the operation column after the projected columns.
  private static Schema withOp(Schema projection) {
    List<Types.NestedField> columns = Lists.newArrayList(projection.columns());
    // The field id and name are constant, so every call builds an identical trailing column for
    // both staged-file readers.
    columns.add(Types.NestedField.required(2147483146, "_op", Types.IntegerType.get()));
    return new Schema(columns);
  }

  // generic records hold fixed values as byte arrays
  private static Object genericValue(Type type, Object value) {
    // Only FIXED values that arrive as a ByteBuffer are copied into a byte array. All other values
    // go through the identity partition conversion.
    if (type.typeId() == Type.TypeID.FIXED && value instanceof ByteBuffer) {
      return ByteBuffers.toByteArray((ByteBuffer) value);
    }

    return IdentityPartitionConverters.convertConstant(type, value);
  }

  /**
   * A scan task over one whole data file, used when no planned task exists.
   */
  private static class WholeFile implements ContentScanTask<DataFile> {
    private final DataFile file;
    private final PartitionSpec spec;

    private WholeFile(DataFile file, PartitionSpec spec) {
      this.file = file;
      this.spec = spec;
    }

    @Override
    public DataFile file() {
      return file;
    }

    public PartitionSpec spec() {
      return spec;
    }

    @Override
    public long start() {
      return 0;
    }

    @Override
    public long length() {
      return file.fileSizeInBytes();
    }

    /**
     * An always-true residual implies no further row filtering for this task.
     */
    public Expression residual() {
      return Expressions.alwaysTrue();
    }
  }
}
