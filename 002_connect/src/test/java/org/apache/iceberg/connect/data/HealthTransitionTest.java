/*
 * Checks how a HealthTransition rewrites a set of statistics-health flags. The first test applies
 * fixed transitions to flag sets directly. The second builds an in-memory table and derives a
 * transition from its head through the fromHead helper at three stages: no snapshot, a snapshot
 * without a statistics file, and a snapshot whose statistics file carries one theta-sketch blob. A
 * last call with a looser table config shows that the derived transition depends on the configured
 * stale ratio and statistics columns.
 */
package org.apache.iceberg.connect.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.iceberg.DataFiles;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.StatisticsFile;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.inmemory.InMemoryCatalog;
import org.apache.iceberg.puffin.Blob;
import org.apache.iceberg.puffin.StandardBlobTypes;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.Test;

class HealthTransitionTest {

  private static final TableIdentifier ID = TableIdentifier.of("db", "t");
  /**
   * Every flag set, so applying a transition to it shows which flags that transition clears.
   */
  private static final StatisticsHealth.Flags ALL = new StatisticsHealth.Flags(true, true, true);

  @Test
  void nullStaleKeepsTheFlag() {
    // The third argument is null, so the third flag passes through: it stays true when applied to
    // ALL and stays false when applied to NONE, while the first two are forced to false and true.
    HealthTransition transition = HealthTransition.of(false, true, null, Map.of());
    assertEquals(new StatisticsHealth.Flags(false, true, true), transition.apply(ALL));
    assertEquals(
        new StatisticsHealth.Flags(false, true, false),
        transition.apply(StatisticsHealth.Flags.NONE));
    // CLEARED turns every flag off, and UNCHANGED hands back flags equal to its input.
    assertEquals(StatisticsHealth.Flags.NONE, HealthTransition.CLEARED.apply(ALL));
    assertEquals(ALL, HealthTransition.UNCHANGED.apply(ALL));
  }

  @Test
  void flagsFromTheHeadStatisticsFile() {
    InMemoryCatalog catalog = new InMemoryCatalog();
    catalog.initialize("mem", Map.of());
    catalog.createNamespace(Namespace.of("db"));
    Schema schema =
        new Schema(
            Types.NestedField.optional(1, "id", Types.LongType.get()),
            Types.NestedField.optional(2, "name", Types.StringType.get()));
    Table table = catalog.createTable(ID, schema);
    IcebergSinkConfig config = new IcebergSinkConfig(Map.of("iceberg.tables", "db.t"));
    // A table with no snapshot yields the shared CLEARED instance, which assertSame checks by
    // identity.
    assertSame(HealthTransition.CLEARED, fromHead(table, config));

    table
        .newAppend()
        .appendFile(
            DataFiles.builder(PartitionSpec.unpartitioned())
                .withPath("mem://data/a.parquet")
                .withFileSizeInBytes(10)
                .withRecordCount(50)
                .build())
        .commit();
    // without a statistics file at the head only a statistics step can judge the table
    assertSame(HealthTransition.UNCHANGED, fromHead(table, config));

    // 100 rows sketched for id, 50 live: a stale ratio of 0.5; name has no blob
    long head = table.currentSnapshot().snapshotId();
    // The blob covers field id 1 only and is tied to the head snapshot id and sequence number; its
    // properties record the recompute snapshot and 100 sketched rows, against the 50 rows the
    // append recorded.
    Blob blob =
        new Blob(
            StandardBlobTypes.APACHE_DATASKETCHES_THETA_V1,
            List.of(1),
            head,
            table.currentSnapshot().sequenceNumber(),
            ByteBuffer.wrap(SketchValues.newSketch(12).compact().toByteArray()),
            null,
            Map.of(
                NdvComputation.RECOMPUTE_SNAPSHOT_ID_PROPERTY, String.valueOf(head),
                NdvComputation.SKETCHED_ROWS_PROPERTY, "100"));
    StatisticsFile file = NdvComputation.writeFile(table, head, UUID.randomUUID(), List.of(blob));
    table.updateStatistics().setStatistics(file).commit();

    HealthTransition transition = fromHead(table, config);
    assertEquals(new StatisticsHealth.Flags(false, true, true), transition.apply(ALL));
    // The column with no blob is reported by name and field id, and the ratio (100 - 50) / 100
    // appears with two decimals.
    assertTrue(
        transition.details().get(StatisticsHealth.Flag.MISSING_BASELINE).contains("name (field id 2)"));
    assertTrue(transition.details().get(StatisticsHealth.Flag.STALE).contains("0.50"));

    // With the stale threshold at exactly 0.5 and only id required, the same head yields NONE, so
    // a ratio equal to the threshold does not flag the table and name is no longer missing.
    IcebergSinkConfig tolerant =
        new IcebergSinkConfig(
            Map.of(
                "iceberg.tables", "db.t",
                "iceberg.tables.statistics.stale-deleted-ratio", "0.5",
                "iceberg.table.db.t.statistics.columns", "id"));
    assertEquals(StatisticsHealth.Flags.NONE, fromHead(table, tolerant).apply(ALL));
  }

  /**
   * Passes null as the third argument and looks up the per-table config by the identifier string
   * db.t.
   */
  private static HealthTransition fromHead(Table table, IcebergSinkConfig config) {
    return HealthTransition.fromHead(ID, table, null, config, config.tableConfig(ID.toString()));
  }
}
