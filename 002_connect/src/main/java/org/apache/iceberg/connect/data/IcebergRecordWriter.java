/*
 * Converts each sink record value, a Struct or a Map, into a generic record of the table schema by
 * matching top-level field names. It then hands the record to one task writer built from the
 * table's format, target file size and partition spec. When statistics are enabled for the table,
 * each written row is also fed to a column sketch collector whose file goes into the result. The
 * writer serves one commit: complete returns the data files with the sketch file and the topics
 * seen, and SinkWriter then drops the writer, so the next commit builds a new one.
 */
package org.apache.iceberg.connect.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.PartitionKey;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableProperties;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.TableSinkConfig;
import org.apache.iceberg.connect.data.copyonwrite.StagedChangeFileWriter;
import org.apache.iceberg.connect.events.TableReference;
import org.apache.iceberg.data.GenericAppenderFactory;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.BaseTaskWriter;
import org.apache.iceberg.io.OutputFileFactory;
import org.apache.iceberg.io.PartitionedFanoutWriter;
import org.apache.iceberg.io.UnpartitionedWriter;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.apache.iceberg.util.PropertyUtil;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Writes the records of one table into data files of its default format, partitioned by its spec,
 * and sketches every written row when the table keeps statistics.
 */
class IcebergRecordWriter implements RecordWriter {

  private final TableReference tableReference;
  private final Schema schema;
  private final boolean caseInsensitive;
  private final BaseTaskWriter<Record> writer;
  private final ColumnSketchCollector sketches;
  /**
   * Topics of the records written so far. The result receives this same set, not a copy.
   */
  private final Set<String> topics = Sets.newHashSet();

  IcebergRecordWriter(
      String catalogName, TableIdentifier identifier, Table table, IcebergSinkConfig config) {
    this.tableReference = TableReference.of(catalogName, identifier, table.uuid());
    this.schema = table.schema();
    this.caseInsensitive = config.schemaCaseInsensitive();
    Map<String, String> props = table.properties();
    // Format and target size come from table properties, falling back to the library defaults when
    // unset; a data file is rolled over once it reaches the target size.
    FileFormat format =
        FileFormat.fromString(
            PropertyUtil.propertyAsString(
                props,
                TableProperties.DEFAULT_FILE_FORMAT,
                TableProperties.DEFAULT_FILE_FORMAT_DEFAULT));
    long targetSize =
        PropertyUtil.propertyAsLong(
            props,
            TableProperties.WRITE_TARGET_FILE_SIZE_BYTES,
            TableProperties.WRITE_TARGET_FILE_SIZE_BYTES_DEFAULT);
    GenericAppenderFactory appenders = new GenericAppenderFactory(schema, table.spec());
    // Passes all table properties to the appender factory, so the table's format-specific write
    // settings apply.
    appenders.setAll(props);
    OutputFileFactory files =
        OutputFileFactory.builderFor(table, 1, System.currentTimeMillis()).format(format).build();
    if (table.spec().isUnpartitioned()) {
      this.writer =
          new UnpartitionedWriter<>(table.spec(), format, appenders, files, table.io(), targetSize);
    } else {
      // One key is refilled for every row. The wrapper turns generic date, time and timestamp
      // values into the internal form the partition transforms read.
      PartitionKey key = new PartitionKey(table.spec(), schema);
      InternalRecordWrapper wrapper = new InternalRecordWrapper(schema.asStruct());
      this.writer =
          new PartitionedFanoutWriter<Record>(
              table.spec(), format, appenders, files, table.io(), targetSize) {
            @Override
            protected PartitionKey partition(Record row) {
              key.partition(wrapper.wrap(row));
              return key;
            }
          };
    }

    TableSinkConfig tableConfig = config.tableConfig(identifier.toString());
    if (tableConfig.statisticsEnabled()) {
      // Sketches are staged under a directory derived from the staging location, the table
      // reference and the connect group id.
      String staging =
          StagedChangeFileWriter.stagingLocation(table.location(), config.stagingLocation());
      this.sketches =
          new ColumnSketchCollector(
              identifier,
              table,
              StagedChangeFileWriter.stagingDirectory(
                  staging, tableReference, config.connectGroupId()),
              null,
              config.statisticsLgNominalEntries(),
              tableConfig.statisticsColumns(),
              caseInsensitive,
              schema);
    } else {
      this.sketches = null;
    }
  }

  @Override
  public void write(SinkRecord record) {
    // A row is converted and written before it is sketched, so a failed conversion or write leaves
    // the sketches and the topics untouched.
    Record row = convert(record.value());
    try {
      writer.write(row);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    if (sketches != null) {
      sketches.update(row);
    }
    topics.add(record.topic());
  }

  @Override
  public List<RecordWriteResult> complete(UUID commitId) {
    try {
      // Returns the writer's data files; the sketch file is written under the same commit id, and
      // the result carries the same topics set.
      List<DataFile> dataFiles = Arrays.asList(writer.complete().dataFiles());
      return ImmutableList.of(
          new DataFilesResult(
              tableReference,
              dataFiles,
              sketches == null ? null : sketches.write(commitId),
              topics));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void close() {
    try {
      writer.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The value's top-level fields become the columns of the same name. */
  private Record convert(Object value) {
    Record row = GenericRecord.create(schema);
    // Walks the table's columns rather than the value's fields: a column with no matching field
    // gets null, and fields that match no column are dropped.
    for (Types.NestedField column : schema.columns()) {
      Object field;
      if (value instanceof Struct) {
        Struct struct = (Struct) value;
        // With case-insensitive matching, the first field in schema order wins when two names
        // differ only in case; for a Map, the first entry in its iteration order wins.
        Field source =
            struct.schema().fields().stream()
                .filter(f -> matches(f.name(), column.name()))
                .findFirst()
                .orElse(null);
        field = source == null ? null : struct.get(source);
      } else if (value instanceof Map) {
        field =
            ((Map<?, ?>) value)
                .entrySet().stream()
                    .filter(e -> matches(String.valueOf(e.getKey()), column.name()))
                    .findFirst()
                    .map(Map.Entry::getValue)
                    .orElse(null);
      } else {
        // A null record value also ends here, since it is neither a Struct nor a Map.
        throw new DataException("Cannot convert a value of " + value + ": not a Struct or a Map");
      }
      row.setField(column.name(), convert(field, column.type()));
    }
    return row;
  }

  private boolean matches(String name, String column) {
    return caseInsensitive ? name.equalsIgnoreCase(column) : name.equals(column);
  }

  /**
   * Only top-level values are adapted; nested values pass through unchanged. A number for an
   * INTEGER, LONG, FLOAT or DOUBLE column is narrowed or widened, so a Long 5 becomes Integer 5
   * and a Double 2.7 for a LONG column becomes 2.
   */
  private static Object convert(Object value, Type type) {
    if (value instanceof Number) {
      Number number = (Number) value;
      switch (type.typeId()) {
        case INTEGER:
          return number.intValue();
        case LONG:
          return number.longValue();
        case FLOAT:
          return number.floatValue();
        case DOUBLE:
          return number.doubleValue();
        default:
      }
    }
    // Numbers for any other column type fall through to here. A non-null value of a STRING column
    // becomes its text, so Integer 42 becomes "42"; other values, and null, are kept as given.
    return type.typeId() == Type.TypeID.STRING && value != null ? value.toString() : value;
  }
}
