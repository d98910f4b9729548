/*
 * Exercises the copy-on-write parts of the channel package directly against one Hadoop catalog
 * table, db.t: the drain registry and its per-table state, the staging cleanup source together
 * with StagingOrphanCleaner, the lag step runner, and the final-statistics recount. setUp
 * registers two names, db.t and db.alias, and builds ref with the table's UUID, so drain states
 * for both names can point at the same table. The commit helper appends a data file entry, whose
 * path has no file behind it, purely to create a snapshot carrying one summary property. The write
 * helpers create staging files that are either backdated by an hour or left fresh, to test age
 * cutoffs.
 */
package org.apache.iceberg.connect.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.StatisticsFile;
import org.apache.iceberg.Table;
import org.apache.iceberg.avro.Avro;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.connect.IcebergSinkConfig;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.avro.DataWriter;
import org.apache.iceberg.connect.data.StatisticsHealth;
import org.apache.iceberg.connect.data.StatisticsStep;
import org.apache.iceberg.connect.data.StatisticsStepInput;
import org.apache.iceberg.connect.data.copyonwrite.ChangeSetManifest;
import org.apache.iceberg.connect.data.copyonwrite.StagedChangeFileWriter;
import org.apache.iceberg.connect.data.copyonwrite.StagingOrphanCleaner;
import org.apache.iceberg.connect.events.StagedChangeFile;
import org.apache.iceberg.connect.events.TableReference;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.io.FileAppender;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyOnWriteChannelTest {

  private static final TableIdentifier ID = TableIdentifier.of("db", "t");
  /**
   * A second name registered for the same table, used to check that only one name drains it.
   */
  private static final TableIdentifier OTHER = TableIdentifier.of("db", "alias");

  @TempDir Path dir;
  private HadoopCatalog catalog;
  private Table table;
  private IcebergSinkConfig config;
  private TableDrainRegistry registry;
  private TableReference ref;

  @BeforeEach
  void setUp() {
    catalog = new HadoopCatalog(new Configuration(), "file:" + dir);
    table =
        catalog.createTable(
            ID, new Schema(Types.NestedField.required(1, "id", Types.LongType.get())));
    // The connector name sink gives the connect group id connect-sink, as the staging path
    // asserted below shows.
    config = new IcebergSinkConfig(Map.of("iceberg.tables", "db.t", "name", "sink"));
    registry = new TableDrainRegistry(Set.of(ID, OTHER));
    // Carrying the table's UUID makes this ref equal to the references the runner creates for db.t
    // later.
    ref = TableReference.of(catalog.name(), ID, table.uuid());
  }

  @Test
  void drainStateIsIdleUntilStoppedOrDraining() {
    TableDrainState first = registry.getOrCreate(ref);
    TableDrainState second = registry.getOrCreate(TableReference.of(catalog.name(), OTHER, table.uuid()));
    // Both states share the table's UUID; the first name stays live while the second is stopped.
    registry.stopIfSecondNameOfSameTable(first);
    registry.stopIfSecondNameOfSameTable(second);

    assertTrue(registry.registeredAndIdle(first));
    assertTrue(second.stopped());
    // The stop reason names db.t, the name that keeps the table.
    assertTrue(second.stoppedReason.contains("db.t"), second.stoppedReason);
    assertFalse(registry.registeredAndIdle(second));
    assertFalse(registry.unresumed(OTHER));

    // A non-null manifest marks a drain in progress, so the state is not idle until the manifest
    // is cleared again.
    first.manifest = new ChangeSetManifest(List.of(), List.of());
    assertFalse(registry.registeredAndIdle(first), "an unfinished drain is not idle");
    first.manifest = null;
    registry.remove(first);
    // After remove the state is no longer registered, so it is not idle either.
    assertFalse(registry.registeredAndIdle(first));
  }

  @Test
  void cleanupKeepsAnchorsAndReachableFilesAndDeletesOldOrphans() {
    TableDrainState state = registry.getOrCreate(ref);
    // Binding sets stagingLocation; with none configured it falls under the table location in
    // kafka-connect-staging.
    state.bindTable(table, config);
    String staging =
        StagedChangeFileWriter.stagingDirectory(state.stagingLocation, ref, config.connectGroupId());
    // table location + /kafka-connect-staging + /db.t + /connect-sink, with no trailing slash.
    assertEquals(table.location() + "/kafka-connect-staging/db.t/connect-sink", staging);

    // the change set in memory: a manifest, a staged file (anchor) and a sketch file (live)
    String staged = file(staging + "/staged-a.avro", true);
    // Passing true backdates each file by an hour, past the 60_000 ms minimum age given to the
    // cleaner.
    String sketch = file(staging + "/stats/s.puffin", true);
    state.manifestLocation = file(staging + "/change-sets/in-memory.json", true);
    state.manifest =
        new ChangeSetManifest(
            List.of(new StagedChangeFile(staged, 1)),
            List.of(new org.apache.iceberg.connect.events.SketchFile(sketch, 1, 1)));
    // the change set persisted: named by the latest connector snapshot, read from its manifest
    UUID changeSetId = UUID.randomUUID();
    String persistedStaged = file(staging + "/staged-b.avro", true);
    // Resolves to the staging directory plus /change-sets/<changeSetId>.json.
    String persisted =
        ChangeSetManifest.location(state.stagingLocation, ref, config.connectGroupId(), changeSetId);
    // The JSON uses the layout ChangeSetManifest.read parses, listing staged-b as the persisted
    // change set's one staged file.
    write(persisted, "{\"staged-files\":[{\"location\":\"" + persistedStaged
        + "\",\"file-size-bytes\":1}],\"sketch-files\":[]}", true);
    commit("kafka.connect.copy-on-write.change-set-id", changeSetId);
    // Backdated and referenced nowhere, so this is the only file the cleaner should delete.
    String oldOrphan = file(staging + "/staged-old.avro", true);
    // Referenced nowhere but fresh, so the age cutoff keeps it.
    String newOrphan = file(staging + "/staged-new.avro", false);

    CopyOnWriteStagingCleanupSource source =
        new CopyOnWriteStagingCleanupSource(
            config, new ChangeSetStore(), registry.view(), catalog::loadTable, r -> Set.of());
    // Only the state registered in this test is listed, under the reference with the UUID.
    assertEquals(List.of(ref), Lists.newArrayList(source.tables()));
    // snapshot gathers the in-memory change set, and addPersistedReachable then adds the files of
    // the change set named by the latest snapshot.
    CleanupTarget target = source.snapshot(ref);
    source.addPersistedReachable(source.load(ID), target, target.reachable());
    // Cleans under the target prefix, keeping live and anchor files and anything younger than
    // 60_000 ms; the cancel check never fires.
    StagingOrphanCleaner.CleanupResult result =
        StagingOrphanCleaner.cleanOrphans(
            table.io(), target.cleanupPrefix(), target.reachable().live(),
            target.reachable().anchors(), 60_000, System.currentTimeMillis(), () -> false);

    assertFalse(result.cancelled());
    // One deletion: every other file is listed by a manifest, is a manifest itself, or is too
    // young.
    assertEquals(1, result.deleted());
    assertFalse(exists(oldOrphan));
    for (String kept :
        List.of(staged, sketch, state.manifestLocation, persisted, persistedStaged, newOrphan)) {
      assertTrue(exists(kept), kept);
    }

    // a pending final change set whose manifest is gone adds nothing
    commit("kafka.connect.copy-on-write.final-change-set-id", UUID.randomUUID());
    // A fresh set shows exactly what the persisted lookup adds for a final change set id whose
    // manifest was never written.
    ReachableFileSet pendingFinal = new ReachableFileSet();
    source.addPersistedReachable(catalog.loadTable(ID), target, pendingFinal);
    assertTrue(pendingFinal.live().isEmpty());
  }

  @Test
  void lagStepRunsTheHeadStepOrRecountsThePendingFinalChangeSet() {
    List<StatisticsStepInput> inputs = Lists.newArrayList();
    // A one-element array lets the anonymous step read an outcome the test changes between calls;
    // null makes run throw.
    StatisticsStep.Outcome[] outcome = {StatisticsStep.Outcome.WRITTEN};
    StatisticsStep step =
        new StatisticsStep() {
          @Override
          public Result run(StatisticsStepInput input) {
            inputs.add(input);
            if (outcome[0] == null) {
              throw new AssertionError("step error");
            }
            // A failure is attached only to the FAILED outcome.
            return new Result(
                outcome[0],
                outcome[0] == StatisticsStep.Outcome.FAILED ? new RuntimeException("x") : null);
          }
        };
    StatisticsLag lag = new StatisticsLag();
    StatisticsHealth health = new StatisticsHealth(60_000);
    // Runnable::run runs submitted work on the calling thread, so inputs are filled before
    // setLagStep returns.
    CopyOnWriteLagStepRunner runner =
        new CopyOnWriteLagStepRunner(
            catalog, config, Runnable::run, registry, lag, health,
            new CopyOnWriteFinalStatistics(config, step, health, lag, () -> false),
            r -> false, () -> false);
    // The request's reference has no UUID, unlike ref.
    TableCommitRequest request =
        new TableCommitRequest(TableReference.of(catalog.name(), ID), UUID.randomUUID());

    // The table starts in the lag; a written head step must take it out.
    lag.enter(ID);
    runner.setLagStep(request, table);
    // A null snapshot id marks the head step, which carries no answers.
    assertNull(inputs.get(0).snapshotId(), "the head step");
    assertTrue(inputs.get(0).answers().isEmpty());
    assertFalse(lag.contains(ID));
    // The runner created the state under the reference with the table's UUID and bound its staging
    // location.
    TableDrainState state = registry.get(ref);
    assertNotNull(state.stagingLocation);

    UUID changeSetId = UUID.randomUUID();
    StagedChangeFile staged = new StagedChangeFile("file:/staged.avro", 10);
    state.pendingFinal =
        new TableDrainState.PendingFinal(
            42L, changeSetId, new ChangeSetManifest(List.of(staged), List.of()), null);
    // With a pending final change set the runner recounts snapshot 42 from its staged files
    // instead of running the head step.
    outcome[0] = StatisticsStep.Outcome.FAILED;
    runner.setLagStep(request, table);
    StatisticsStepInput recount = inputs.get(1);
    assertEquals(42L, recount.snapshotId());
    assertEquals(Set.of(42L), recount.ownSnapshotIds());
    assertEquals(Set.of(changeSetId.toString()), recount.ownChangeSetIds());
    assertEquals(List.of(staged), recount.answers().get(0).stagedFiles());
    // On failure the pending final and its sketches are kept, and the table goes back into the
    // lag.
    assertTrue(recount.keepSketchesOnFailure());
    assertNotNull(state.pendingFinal, "kept for a retry after a failure");
    assertTrue(lag.contains(ID));

    // A written recount clears the pending final and leaves the lag.
    outcome[0] = StatisticsStep.Outcome.WRITTEN;
    runner.setLagStep(request, table);
    assertNull(state.pendingFinal);
    assertFalse(lag.contains(ID));

    // A null outcome makes run throw; the runner still enters the lag and releases the state lock
    // before the error reaches the caller.
    outcome[0] = null;
    assertThrows(AssertionError.class, () -> runner.setLagStep(request, table));
    assertTrue(lag.contains(ID), "an error enters the lag before it propagates");
    assertFalse(state.lock.isLocked());
  }

  @Test
  void recountCountsTheFinalSnapshotFromItsStagedRows() throws IOException {
    // The staged layout: table columns by field id plus the required int _op column at the id
    // StagedChangeFile documents.
    Schema stagedSchema =
        new Schema(
            Types.NestedField.required(1, "id", Types.LongType.get()),
            Types.NestedField.required(2147483146, "_op", Types.IntegerType.get()));
    String location = table.location() + "/staged.avro";
    try (FileAppender<Record> out =
        Avro.write(table.io().newOutputFile(location))
            .schema(stagedSchema)
            .createWriterFunc(DataWriter::create)
            .build()) {
      // ids 1..4 are added (ops 0 and 1); the deleted id 9 adds no value
      for (long id : new long[] {1, 2, 3, 4, 1, 9}) {
        Record row = GenericRecord.create(stagedSchema);
        row.setField("id", id);
        // Ops by id: 1→1, 2→0, 3→1, 4→0, 1→1 and 9→2, so only id 9 is a delete and ids 1 to 4
        // remain, four distinct values.
        row.setField("_op", id == 9 ? 2 : (int) (id % 2));
        out.add(row);
      }
    }
    UUID changeSetId = UUID.randomUUID();
    // The final snapshot records the same change set id the pending final carries.
    commit("kafka.connect.copy-on-write.final-change-set-id", changeSetId);
    long finalId = table.currentSnapshot().snapshotId();
    // Built directly, not through the registry, so only the recount is exercised.
    TableDrainState state = new TableDrainState(ref);
    state.pendingFinal =
        new TableDrainState.PendingFinal(
            finalId, changeSetId,
            new ChangeSetManifest(
                List.of(new StagedChangeFile(location, new File(URI.create(location)).length())),
                List.of()),
            null);

    // The real StatisticsStep runs here, reading the staged Avro file.
    StatisticsStep.Result result =
        new CopyOnWriteFinalStatistics(
                config, new StatisticsStep(), new StatisticsHealth(60_000), new StatisticsLag(),
                () -> false)
            .lagStepOrRecount(state, table, UUID.randomUUID());

    assertEquals(StatisticsStep.Outcome.WRITTEN, result.outcome(), String.valueOf(result.failure()));
    StatisticsFile statistics = catalog.loadTable(ID).statisticsFiles().get(0);
    assertEquals(finalId, statistics.snapshotId());
    // ndv 4 matches ids 1 to 4 counted from the added rows, with the deleted 9 left out.
    assertEquals("4", statistics.blobMetadata().get(0).properties().get("ndv"));
    assertNull(state.pendingFinal);
  }

  private void commit(String property, UUID changeSetId) {
    table
        .newAppend()
        .appendFile(
            DataFiles.builder(PartitionSpec.unpartitioned())
                .withPath(table.location() + "/data/" + UUID.randomUUID() + ".parquet")
                .withFileSizeInBytes(10)
                .withRecordCount(10)
                .build())
        .set(property, changeSetId.toString())
        .commit();
  }

  /**
   * Writes a one-character file; old chooses whether it is backdated.
   */
  private String file(String location, boolean old) {
    return write(location, "x", old);
  }

  private String write(String location, String content, boolean old) {
    try (OutputStream out = table.io().newOutputFile(location).createOrOverwrite()) {
      out.write(content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // Backdates by 3_600_000 ms, one hour, well past the cleaner's 60_000 ms cutoff used above.
    if (old) {
      new File(URI.create(location)).setLastModified(System.currentTimeMillis() - 3_600_000);
    }
    return location;
  }

  /**
   * Converts the location URI to a local File, which works only for file: locations like the ones
   * these tests create.
   */
  private static boolean exists(String location) {
    return new File(URI.create(location)).exists();
  }
}
