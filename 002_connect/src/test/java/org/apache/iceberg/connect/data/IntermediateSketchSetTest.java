/*
 * Tests how IntermediateSketchSet turns per-column sketch files into unions and coverage, and how
 * NdvComputation uses them. The sketches helper feeds rows through a ColumnSketchCollector for the
 * two-column schema and returns the written SketchFile. StatisticsAnswer pairs a snapshot with
 * such a file or with none, and read unions the answers' sketches by field id. Each test runs
 * against a fresh in-memory table, whose FileIO holds the sketch files and sees the deletes.
 */
package org.apache.iceberg.connect.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.connect.data.IntermediateSketchSet.Coverage;
import org.apache.iceberg.connect.events.SketchFile;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.inmemory.InMemoryCatalog;
import org.apache.iceberg.inmemory.InMemoryFileIO;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class IntermediateSketchSetTest {

  private static final TableIdentifier ID = TableIdentifier.of("db", "t");
  private static final Schema SCHEMA =
      new Schema(
          Types.NestedField.optional(1, "id", Types.IntegerType.get()),
          Types.NestedField.optional(2, "name", Types.StringType.get()));

  /**
   * Recreated before each test; sketches writes into its FileIO and read loads from it.
   */
  private Table table;

  @BeforeEach
  void createTable() {
    InMemoryCatalog catalog = new InMemoryCatalog();
    catalog.initialize("mem", Map.of());
    catalog.createNamespace(Namespace.of("db"));
    table = catalog.createTable(ID, SCHEMA);
  }

  @Test
  void computationUsesTheSketchesInsteadOfTheDataFiles() {
    // the data file does not exist: reading it would end the computation in an error
    DataFile file =
        DataFiles.builder(PartitionSpec.unpartitioned())
            .withPath("mem://data/missing.parquet")
            .withFileSizeInBytes(10)
            .withRecordCount(4)
            .build();
    table.newAppend().appendFile(file).set(NdvChain.STATISTICS_ENABLED_PROP, "true").commit();
    long snapshotId = table.currentSnapshot().snapshotId();
    IcebergSinkConfig config = new IcebergSinkConfig(Map.of("iceberg.tables", "db.t"));

    // The answer pairs the unreadable data file with sketches of ids 1, 2, 2 and 3; the stop check
    // always answers false, so the computation runs to its end.
    NdvResult result =
        NdvComputation.compute(
            ID, table, snapshotId, Set.of(snapshotId), Set.of(),
            List.of(StatisticsAnswer.ofDataFiles(snapshotId, List.of(file), sketches(1, 2, 2, 3))),
            config, config.tableConfig("db.t"), () -> false);
    assertEquals(NdvResult.Kind.BLOBS, result.kind(), String.valueOf(result.failure()));
    // No data file was read, and the NDV property is 3 because the duplicate 2 counts once.
    assertEquals(0L, result.filesRead());
    assertEquals("3", result.blobs().get(0).properties().get(NdvComputation.NDV_PROPERTY));
  }

  @Test
  void unionsTheCoveringSketches() {
    StatisticsAnswer first = StatisticsAnswer.ofDataFiles(1L, List.of(), sketches(1, 2, 3));
    StatisticsAnswer second = StatisticsAnswer.ofDataFiles(2L, List.of(), sketches(3, 4, 5));
    // none carries no sketch file, and lost points at a location that was never written.
    StatisticsAnswer none = StatisticsAnswer.ofDataFiles(3L, List.of(), null);
    StatisticsAnswer lost =
        StatisticsAnswer.ofDataFiles(4L, List.of(), new SketchFile("mem://gone.puffin", 100, 50));

    IntermediateSketchSet set = read(List.of(first, second, none, lost), SCHEMA);
    // The missing file leaves failure null; the union of {1,2,3} and {3,4,5} estimates 5 distinct
    // ids, while coveredRows counts rows, 3 + 3 = 6, with the shared 3 counted twice.
    assertNull(set.failure());
    assertEquals(5.0, set.sketch(1).getEstimate());
    assertEquals(6L, set.coveredRows(1));
    assertEquals(Coverage.COVERED, set.coverage(second, 1));
    // Both the answer without sketches and the one whose file is gone are uncovered for the
    // column.
    assertEquals(Coverage.UNCOVERED, set.coverage(none, 1));
    assertEquals(Coverage.UNCOVERED, set.coverage(lost, 1));
    assertFalse(set.hasRowsWithout(1));
  }

  @Test
  void changedTypeIsUncoveredAndNewColumnHasRowsWithout() {
    StatisticsAnswer answer = StatisticsAnswer.ofDataFiles(1L, List.of(), sketches(1, 2));
    // id promoted to long, and a column added after the sketches were written
    Schema evolved =
        new Schema(
            Types.NestedField.optional(1, "id", Types.LongType.get()),
            Types.NestedField.optional(2, "name", Types.StringType.get()),
            Types.NestedField.optional(3, "added", Types.StringType.get()));

    IntermediateSketchSet set = read(List.of(answer), evolved);
    // The id sketch was written for an int column, so after promotion to long the answer does not
    // cover field 1 and no union sketch exists for it.
    assertEquals(Coverage.UNCOVERED, set.coverage(answer, 1));
    assertNull(set.sketch(1));
    assertEquals(Coverage.COVERED, set.coverage(answer, 2));
    // Field 3 did not exist when the sketch was written: the answer is WITHOUT_COLUMN rather than
    // UNCOVERED, and its 2 rows still count toward coveredRows for that field.
    assertEquals(Coverage.WITHOUT_COLUMN, set.coverage(answer, 3));
    assertTrue(set.hasRowsWithout(3));
    assertEquals(2L, set.coveredRows(3));
  }

  @Test
  void stopsReadingAndDeletingOnceStopped() {
    SketchFile kept = sketches(1);
    SketchFile deleted = sketches(2);
    // A stop check that always answers true ends the read, which then reports stopped.
    assertTrue(
        IntermediateSketchSet.read(
                table, List.of(StatisticsAnswer.ofDataFiles(1L, List.of(), kept)), SCHEMA,
                SCHEMA.columns(), 12, () -> true)
            .stopped());

    // The check answers false on its first call and true after; with the LinkedHashSet keeping
    // insertion order, the first location is deleted and the second survives.
    AtomicInteger checks = new AtomicInteger();
    IntermediateSketchSet.delete(
        table.io(),
        new LinkedHashSet<>(List.of(deleted.location(), kept.location())),
        ID,
        () -> checks.incrementAndGet() > 1,
        LoggerFactory.getLogger(IntermediateSketchSetTest.class));
    InMemoryFileIO io = (InMemoryFileIO) table.io();
    assertFalse(io.fileExists(deleted.location()));
    assertTrue(io.fileExists(kept.location()));
  }

  /**
   * Sketches every column of the given schema and never stops.
   */
  private IntermediateSketchSet read(List<StatisticsAnswer> answers, Schema schema) {
    return IntermediateSketchSet.read(table, answers, schema, schema.columns(), 12, () -> false);
  }

  /**
   * Writes one row per id, with name set to n followed by the id, so name has as many distinct
   * values as id.
   */
  private SketchFile sketches(int... ids) {
    ColumnSketchCollector collector =
        new ColumnSketchCollector(ID, table, "mem://staging", "0", 12, null, false, SCHEMA);
    for (int id : ids) {
      Record row = GenericRecord.create(SCHEMA);
      row.set(0, id);
      row.set(1, "n" + id);
      collector.update(row);
    }

    return collector.write(UUID.randomUUID());
  }
}
