/*
 * Checks that AffectedFileReader.open yields only the live rows of a data file, with equality and
 * position deletes applied, and only the projected columns. A format-version 2 Hadoop table in a
 * temporary directory gets one Avro data file of four rows, then a row delta with an equality
 * delete on cat and a position delete. The single planned scan task carries both deletes into the
 * read.
 */
package org.apache.iceberg.connect.data.copyonwrite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.GenericAppenderFactory;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.deletes.EqualityDeleteWriter;
import org.apache.iceberg.deletes.PositionDelete;
import org.apache.iceberg.deletes.PositionDeleteWriter;
import org.apache.iceberg.encryption.EncryptedFiles;
import org.apache.iceberg.encryption.EncryptedOutputFile;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.relocated.com.google.common.collect.Iterables;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AffectedFileReaderTest {

  private static final Schema SCHEMA =
      new Schema(
          Types.NestedField.required(1, "id", Types.LongType.get()),
          Types.NestedField.optional(2, "name", Types.StringType.get()),
          Types.NestedField.optional(3, "cat", Types.StringType.get()));

  @TempDir Path dir;

  @Test
  void liveRowsAreReadWithDeletesAppliedAndOnlyProjectedColumns() throws IOException {
    // Format version 2 is needed for the table to accept row-level delete files.
    Table table =
        new HadoopCatalog(new Configuration(), "file:" + dir)
            .createTable(
                TableIdentifier.of("db", "t"),
                SCHEMA,
                PartitionSpec.unpartitioned(),
                Map.of("format-version", "2"));
    // Equality deletes match on field id 3, cat, and store rows holding only cat.
    GenericAppenderFactory factory =
        new GenericAppenderFactory(SCHEMA, table.spec(), new int[] {3}, SCHEMA.select("cat"), null);

    // The writer is held outside the try block because toDataFile is taken only after close has
    // finished the file; the delete writers below follow the same order.
    DataWriter<Record> data = factory.newDataWriter(out(table, "data.avro"), FileFormat.AVRO, null);
    try (DataWriter<Record> writer = data) {
      writer.write(row(1L, "a", "x"));
      writer.write(row(2L, "b", "y"));
      writer.write(row(3L, "c", "z"));
      writer.write(row(4L, "d", "y"));
    }
    DataFile dataFile = data.toDataFile();
    table.newAppend().appendFile(dataFile).commit();

    // cat = x drops id 1; position 2 drops id 3
    EqualityDeleteWriter<Record> eq =
        factory.newEqDeleteWriter(out(table, "eq.avro"), FileFormat.AVRO, null);
    try (EqualityDeleteWriter<Record> writer = eq) {
      writer.write(GenericRecord.create(SCHEMA.select("cat")).copy("cat", "x"));
    }
    PositionDeleteWriter<Record> pos =
        factory.newPosDeleteWriter(out(table, "pos.avro"), FileFormat.AVRO, null);
    try (PositionDeleteWriter<Record> writer = pos) {
      // Positions count from 0, so position 2 is the third row written.
      writer.write(PositionDelete.<Record>create().set(dataFile.location(), 2L, null));
    }
    table.newRowDelta().addDeletes(eq.toDeleteFile()).addDeletes(pos.toDeleteFile()).commit();

    // One data file gives exactly one task, and getOnlyElement fails otherwise.
    FileScanTask task = Iterables.getOnlyElement(table.newScan().planFiles());
    Schema projection = SCHEMA.select("id", "name");
    // The full schema goes in beside the projection, which lacks cat, the column the equality
    // delete compares on.
    List<Record> rows =
        Lists.newArrayList(AffectedFileReader.open(table.io(), task, SCHEMA, projection, null));

    // Ids 2 and 4 remain in file order, and each row's struct matches the projection, so cat is
    // not returned.
    assertEquals(2, rows.size());
    rows.forEach(record -> assertEquals(projection.asStruct(), record.struct()));
    assertEquals(List.of(2L, "b"), List.of(rows.get(0).get(0), rows.get(0).get(1)));
    assertEquals(List.of(4L, "d"), List.of(rows.get(1).get(0), rows.get(1).get(1)));
  }

  /**
   * Wraps a plain output file under the table's data directory without any encryption.
   */
  private static EncryptedOutputFile out(Table table, String name) {
    return EncryptedFiles.plainAsEncryptedOutput(
        table.io().newOutputFile(table.location() + "/data/" + name));
  }

  private static Record row(long id, String name, String cat) {
    return GenericRecord.create(SCHEMA).copy("id", id, "name", name, "cat", cat);
  }
}
