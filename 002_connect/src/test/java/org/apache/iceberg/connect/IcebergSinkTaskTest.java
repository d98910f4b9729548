/*
 * Drives IcebergSinkTask against a Hadoop catalog in a temporary warehouse, in the order Connect
 * would: start builds the properties and a proxy SinkTaskContext, put hands over records,
 * preCommit runs a commit cycle and returns the offsets to commit, and stop releases the task's
 * resources. Statistics land after the data commit, so awaitStatistics keeps calling preCommit
 * until a statistics file matches the table's current snapshot. Each test creates the table before
 * starting, except the missing-table case, and tearDown stops whatever task is still held.
 */
package org.apache.iceberg.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.BlobMetadata;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.StatisticsFile;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.data.copyonwrite.StagedChangeFileWriter;
import org.apache.iceberg.connect.events.TableReference;
import org.apache.iceberg.data.GenericAppenderFactory;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.io.FileAppender;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableMap;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.types.Types;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigValue;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.internals.PluginMetricsImpl;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTaskContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The task as Connect drives it: start, put, preCommit, stop. */
class IcebergSinkTaskTest {

  /**
   * Field ids 1 and 2 are the ids the ndv helper uses to find each column's blob.
   */
  private static final Schema SCHEMA =
      new Schema(
          Types.NestedField.optional(1, "id", Types.LongType.get()),
          Types.NestedField.optional(2, "kind", Types.StringType.get()));
  private static final TableIdentifier ID = TableIdentifier.of("db", "events");

  @TempDir Path dir;
  private HadoopCatalog catalog;
  private final Metrics metrics = new Metrics();
  private IcebergSinkTask task;

  @BeforeEach
  void setUp() {
    // The test catalog and the connector started below share the same file: warehouse, so both see
    // the same tables.
    catalog = new HadoopCatalog(new Configuration(), "file:" + dir);
  }

  @AfterEach
  void tearDown() {
    // Tests that stop the task themselves set the field to null so it is not stopped a second time
    // here.
    if (task != null) {
      task.stop();
    }
    metrics.close();
  }

  /**
   * extra is read as key/value pairs: ("iceberg.tables.copy-on-write", "true") adds one property;
   * an odd count makes extra[i + 1] throw, and repeating a default key makes the builder's build()
   * throw on the duplicate.
   */
  private void start(String... extra) {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder()
        .put("name", "sink")
        .put("iceberg.tables", ID.toString())
        .put("iceberg.catalog.type", "hadoop")
        .put("iceberg.catalog.warehouse", "file:" + dir)
        .put("iceberg.control.commit.threads", "2");
    for (int i = 0; i < extra.length; i += 2) {
      builder.put(extra[i], extra[i + 1]);
    }
    // The task's metrics register into the shared Metrics with a task=0 tag, which is how the
    // gauge test reads them.
    PluginMetricsImpl pluginMetrics = new PluginMetricsImpl(metrics, Map.of("task", "0"));
    task = new IcebergSinkTask();
    // The proxy answers pluginMetrics and returns null from every other context method.
    task.initialize(
        (SinkTaskContext)
            Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class<?>[] {SinkTaskContext.class},
                (proxy, method, args) ->
                    method.getName().equals("pluginMetrics") ? pluginMetrics : null));
    task.start(builder.build());
  }

  /**
   * Partition 0 with no key and no schemas; the value may be a Connect Struct or a plain Map.
   */
  private static SinkRecord record(Object value, long offset) {
    return new SinkRecord("topic", 0, null, null, null, value, offset);
  }

  /** Runs commit cycles until the table has a statistics file for its current snapshot. */
  private StatisticsFile awaitStatistics(Table table) throws InterruptedException {
    // At most 50 rounds of 200 ms, about ten seconds, before the assertion fails.
    for (int i = 0; i < 50; i++) {
      // refresh is needed because the task commits through its own table handle, so this one would
      // keep showing stale metadata.
      table.refresh();
      long head = table.currentSnapshot().snapshotId();
      for (StatisticsFile file : table.statisticsFiles()) {
        if (file.snapshotId() == head) {
          return file;
        }
      }
      // An empty offsets map is enough here; the call only drives one more commit cycle.
      task.preCommit(Map.of());
      Thread.sleep(200);
    }
    throw new AssertionError("No statistics for the head of " + table.name());
  }

  /**
   * Picks the blob whose field list is exactly this one id and returns its ndv property, or null
   * when there is none.
   */
  private static String ndv(StatisticsFile file, int fieldId) {
    return file.blobMetadata().stream()
        .filter(blob -> blob.fields().equals(List.of(fieldId)))
        .map(BlobMetadata::properties)
        .map(props -> props.get("ndv"))
        .findFirst()
        .orElse(null);
  }

  @ParameterizedTest
  @ValueSource(booleans = {false, true})
  void writesRecordsAndTheirStatistics(boolean copyOnWrite) throws Exception {
    Table table =
        catalog.createTable(ID, SCHEMA, PartitionSpec.builderFor(SCHEMA).identity("kind").build());
    // Runs once with copy-on-write off and once with it on; both modes must give the same rows and
    // statistics.
    start("iceberg.tables.copy-on-write", String.valueOf(copyOnWrite));
    org.apache.kafka.connect.data.Schema valueSchema =
        SchemaBuilder.struct().field("id", org.apache.kafka.connect.data.Schema.INT64_SCHEMA)
            .field("kind", org.apache.kafka.connect.data.Schema.STRING_SCHEMA).build();
    // Mixes a Struct with Maps; the Map ids are Integers yet read back as longs, and singletonMap
    // is used because Map.of rejects the null value, leaving id unset and so null as well.
    task.put(
        List.of(
            record(new Struct(valueSchema).put("id", 1L).put("kind", "a"), 0),
            record(Map.of("id", 2, "kind", "b"), 1),
            record(Map.of("id", 2, "kind", "b"), 2),
            record(Collections.singletonMap("kind", null), 3)));

    // Four records at offsets 0 to 3 commit offset 4, the next one to read.
    Map<TopicPartition, OffsetAndMetadata> committed = task.preCommit(Map.of());

    assertEquals(Map.of(new TopicPartition("topic", 0), new OffsetAndMetadata(4)), committed);
    table.refresh();
    List<String> rows = Lists.newArrayList();
    IcebergGenerics.read(table).build()
        .forEach(row -> rows.add(row.getField("id") + "/" + row.getField("kind")));
    Collections.sort(rows);
    // Both copies of 2/b are kept and the record holding only a null kind reads back as null/null.
    assertEquals(List.of("1/a", "2/b", "2/b", "null/null"), rows);
    assertEquals(
        "true", table.currentSnapshot().summary().get("kafka.connect.statistics-enabled"));
    StatisticsFile statistics = awaitStatistics(table);
    // Four rows give ndv 2 for each column: ids 1 and 2 and kinds a and b, the repeat and the
    // nulls adding nothing.
    assertEquals("2", ndv(statistics, 1));
    assertEquals("2", ndv(statistics, 2));
    // Partition statistics must exist for the same snapshot as the column statistics.
    assertTrue(
        table.partitionStatisticsFiles().stream()
            .anyMatch(file -> file.snapshotId() == statistics.snapshotId()));
  }

  @Test
  void catchesUpATableWithDataAtStartup() throws Exception {
    Table table = catalog.createTable(ID, SCHEMA);
    OutputFile out = table.io().newOutputFile(table.location() + "/data/before.parquet");
    FileAppender<Record> appender = new GenericAppenderFactory(SCHEMA).newAppender(out, FileFormat.PARQUET);
    for (long id = 0; id < 3; id++) {
      appender.add(GenericRecord.create(SCHEMA).copy(Map.of("id", id, "kind", "old")));
    }
    appender.close();
    // The file is appended outside the task but with the statistics-enabled summary marker.
    table.newAppend()
        .appendFile(
            DataFiles.builder(table.spec()).withInputFile(out.toInputFile())
                .withMetrics(appender.metrics()).withFormat(FileFormat.PARQUET).build())
        .set("kafka.connect.statistics-enabled", "true")
        .commit();

    // No put follows; the statistics must come from the task's own cycles over data that existed
    // before it started.
    start();

    StatisticsFile statistics = awaitStatistics(table);
    assertEquals("3", ndv(statistics, 1));
    // Ids 0, 1 and 2 give 3 distinct values; kind is always "old", giving 1.
    assertEquals("1", ndv(statistics, 2));
  }

  @Test
  void registersTheGaugesUntilStopped() {
    catalog.createTable(ID, SCHEMA);
    start();
    Set<String> names =
        Set.of(
            "statistics-tables-gap-over-limit",
            "statistics-tables-missing-baseline",
            "statistics-tables-stale");
    // With one healthy table every one of the three gauges reads 0.0.
    metrics.metrics().forEach(
        (name, metric) -> {
          if (names.contains(name.name())) {
            assertEquals(0.0, metric.metricValue());
          }
        });
    // Set equality shows each of the three names is registered.
    assertEquals(
        names,
        metrics.metrics().keySet().stream()
            .map(name -> name.name())
            .filter(names::contains)
            .collect(Collectors.toSet()));

    // stop must unregister the gauges; the field is cleared so tearDown does not stop the task
    // again.
    task.stop();
    task = null;
    assertTrue(metrics.metrics().keySet().stream().noneMatch(name -> names.contains(name.name())));
  }

  @Test
  void deletesOnlyOldUnreachableStagingFiles() throws Exception {
    Table table = catalog.createTable(ID, SCHEMA);
    start();
    task.put(List.of(record(Map.of("id", 1, "kind", "a"), 0)));
    task.preCommit(Map.of());
    awaitStatistics(table);
    // Rebuilds the task's staging path: the default location under the table, catalog "iceberg",
    // group connect-sink and then the stats folder.
    String stats =
        StagedChangeFileWriter.stagingDirectory(
                StagedChangeFileWriter.stagingLocation(table.location(), null),
                TableReference.of("iceberg", ID),
                "connect-sink")
            + "/stats/";
    File old = new File(new java.net.URI(stats + "old.puffin"));
    File young = new File(new java.net.URI(stats + "young.puffin"));
    old.getParentFile().mkdirs();
    assertTrue(old.createNewFile() && young.createNewFile());
    // Only old is backdated, by two hours; young keeps the current time.
    old.setLastModified(System.currentTimeMillis() - 2 * 3600_000L);

    // One more cycle runs the staging cleanup, which must remove the old unreferenced file but
    // keep the recent one.
    task.preCommit(Map.of());

    assertFalse(old.exists());
    assertTrue(young.exists());
  }

  @Test
  void failsOnAMissingTableByName() {
    start();
    // The table was never created, so put fails and the message must name db.events.
    DataException e =
        assertThrows(
            DataException.class, () -> task.put(List.of(record(Map.of("id", 1), 0))));
    assertTrue(e.getMessage().contains("db.events"), e.getMessage());
  }

  @Test
  void refusesAConfigWithoutTables() {
    // validate reports the missing key as an error on the iceberg.tables value instead of
    // throwing.
    IcebergSinkConnector connector = new IcebergSinkConnector();
    ConfigValue tables =
        connector.validate(Map.of("name", "sink", "iceberg.catalog.type", "hadoop"))
            .configValues().stream()
            .filter(value -> value.name().equals("iceberg.tables"))
            .findFirst()
            .orElseThrow();
    // Exactly one error message, and it names the key.
    assertEquals(1, tables.errorMessages().size());
    assertTrue(tables.errorMessages().get(0).contains("iceberg.tables"));
  }
}
