/*
 * Tests two ways rows are narrowed by field id. StatisticsFileReaders.stagedFile reads a staged
 * Avro change file written with an _op column and returns only the projected columns of some of
 * its rows. RecordProjection copies fields from a source record into a new record of a target
 * schema.
 */
package org.apache.iceberg.connect.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.IOException;
import java.util.List;

import org.apache.iceberg.Schema;
import org.apache.iceberg.avro.Avro;
import org.apache.iceberg.connect.events.StagedChangeFile;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.avro.DataWriter;
import org.apache.iceberg.inmemory.InMemoryFileIO;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.FileAppender;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.Test;

class RecordProjectionTest {

  private static final Schema WITH_OP =
      new Schema(
          Types.NestedField.required(1, "id", Types.LongType.get()),
          Types.NestedField.optional(2, "name", Types.StringType.get()),
          Types.NestedField.required(2147483146, "_op", Types.IntegerType.get()));

  @Test
  void stagedFileRowsThatAddValuesAreReadWithoutOp() throws IOException {
    InMemoryFileIO io = new InMemoryFileIO();
    OutputFile out = io.newOutputFile("mem://staging/changes.avro");
    // Closing the appender before the read finishes the file, so the length taken below is final.
    try (FileAppender<Record> appender =
        Avro.write(out).schema(WITH_OP).createWriterFunc(DataWriter::create).build()) {
      appender.add(row(1L, "a", 0));
      appender.add(row(2L, "b", 2));
      appender.add(row(3L, "c", 1));
    }

    // The projection holds only name, so the returned rows carry no _op.
    Schema projection = WITH_OP.select("name");
    StagedChangeFile file = new StagedChangeFile(out.location(), out.toInputFile().getLength());
    List<Record> rows;
    try (CloseableIterable<Record> read = StatisticsFileReaders.stagedFile(io, file, projection)) {
      rows = Lists.newArrayList(read);
    }

    // Of the rows with _op 0, 2 and 1, only those with 0 and 1 come back, in file order; b, with
    // 2, is dropped.
    assertEquals(2, rows.size());
    assertEquals(projection.asStruct(), rows.get(0).struct());
    assertEquals("a", rows.get(0).get(0));
    assertEquals("c", rows.get(1).get(0));
  }

  @Test
  void projectsByFieldIdIntoANewRecord() {
    // Target fields are reordered and id is renamed, so matching must go by field id: _op lands at
    // position 0 and id at position 1.
    Schema target =
        new Schema(
            Types.NestedField.required(2147483146, "op", Types.IntegerType.get()),
            Types.NestedField.required(1, "renamed", Types.LongType.get()));
    RecordProjection projection = RecordProjection.create(WITH_OP, target);
    Record source = row(7L, "x", 1);

    Record first = projection.wrap(source);
    Record second = projection.wrap(source);
    assertEquals(1, first.get(0));
    assertEquals(7L, first.get(1));
    // Each wrap gives a distinct record, and setting a field on one leaves the other at 7, so wrap
    // copies values rather than viewing the source.
    assertNotSame(first, second);
    first.set(1, 8L);
    assertEquals(7L, second.get(1));
  }

  private static Record row(long id, String name, int op) {
    Record record = GenericRecord.create(WITH_OP);
    record.set(0, id);
    record.set(1, name);
    record.set(2, op);
    return record;
  }
}
