package org.apache.iceberg.connect.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.datasketches.theta.UpdateSketch;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.ManifestFile;
import org.apache.iceberg.ManifestFiles;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.connect.events.StagedChangeFile;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.CloseableIterator;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.relocated.com.google.common.base.MoreObjects;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableMap;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableSet;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.TypeUtil;
import org.apache.iceberg.types.Types;

/**
 * Plans and reads the data files of a snapshot gap that the column recounts need, within a file
 * and byte budget.
 *
 * <p>The gap's added files are listed first; each candidate column then adds the files of the
 * answers that leave it uncovered, and columns are accepted in order while those extra files fit
 * the budget.
 */
public class NdvReadPlan {

  /** How often the row loop checks the stop signal, in rows. */
  public static final int STOP_CHECK_ROWS = 10_000;

  /**
   * Listing reads only these manifest columns, so the DataFile objects kept in the plan carry no
   * column metrics.
   */
  private static final List<String> LISTED_COLUMNS =
      ImmutableList.of(
          "file_path",
          "file_format",
          "file_size_in_bytes",
          "record_count",
          "partition",
          "key_metadata",
          "split_offsets",
          "sort_order_id");

  /** Whether the gap could be listed; an over-budget gap reads nothing. */
  public enum Kind {
    PLANNED,
    OVER_LIMIT
  }

  /** Opens a planned file with the given projection. */
  interface FileOpener {
    CloseableIterable<Record> open(PlannedFile file, Schema fileSchema);
  }

  private final Kind kind;
  private final long gapFiles;
  private final long gapBytes;
  private final List<Types.NestedField> accepted;
  private final List<RejectedColumn> rejected;
  private final List<PlannedFile> files;

  private NdvReadPlan(
      Kind kind,
      long gapFiles,
      long gapBytes,
      List<Types.NestedField> accepted,
      List<RejectedColumn> rejected,
      List<PlannedFile> files) {
    this.kind = kind;
    this.gapFiles = gapFiles;
    this.gapBytes = gapBytes;
    this.accepted = accepted;
    this.rejected = rejected;
    this.files = files;
  }

  /**
   * Lists the gap and plans the read for the candidate columns.
   *
   * <p>Columns are accepted in order while the files they need beyond the plan fit the budget; the
   * others are rejected. When listing the gap alone exceeds the budget, the plan is {@code
   * OVER_LIMIT} and holds no column and no file.
   */
  public static NdvReadPlan build(
      Table table,
      List<Snapshot> gap,
      List<StatisticsAnswer> answers,
      IntermediateSketchSet coverage,
      List<Types.NestedField> columns,
      long maxFiles,
      long maxBytes) {
    // This overload is never stopped by a signal, though an interrupt of the thread still stops
    // it.
    return build(table, gap, answers, coverage, columns, maxFiles, maxBytes, () -> false);
  }

  public static NdvReadPlan build(
      Table table,
      List<Snapshot> gap,
      List<StatisticsAnswer> answers,
      IntermediateSketchSet coverage,
      List<Types.NestedField> columns,
      long maxFiles,
      long maxBytes,
      BooleanSupplier stopped) {
    // a LinkedHashMap carries the listing order into the plan files
    Map<String, Entry> entries = Maps.newLinkedHashMap();
    ReadLimit limit = new ReadLimit(maxFiles, maxBytes);
    if (!listGap(table, gap, entries, limit, stopped)) {
      // After a failed count check the bytes are zero; after a failed listing they include the
      // files listed so far.
      return new NdvReadPlan(Kind.OVER_LIMIT, limit.files, limit.bytes, ImmutableList.of(),
          ImmutableList.of(), ImmutableList.of());
    }

    // Taken before any column is planned, so they count only the gap listing.
    long gapFiles = limit.files;
    long gapBytes = limit.bytes;
    List<Types.NestedField> accepted = Lists.newArrayList();
    List<RejectedColumn> rejected = Lists.newArrayList();
    // accept in the given order; a column the budget cannot hold is rejected,
    // and a later column that still fits is accepted
    for (Types.NestedField column : columns) {
      Map<String, Entry> needed = uncoveredFiles(answers, coverage, column.fieldId());
      long extraFiles = 0;
      long extraBytes = 0;
      for (Map.Entry<String, Entry> file : needed.entrySet()) {
        // Files already in the plan cost nothing. Example: the gap holds a and b and the column
        // needs b and c, so only c counts: 1 file and c's bytes.
        if (!entries.containsKey(file.getKey())) {
          extraFiles++;
          extraBytes += file.getValue().sizeBytes;
        }
      }

      // A rejected column adds nothing to the limit, so a later, cheaper column may still fit.
      if (!limit.fits(extraFiles, extraBytes)) {
        rejected.add(new RejectedColumn(column, extraFiles, extraBytes));
        continue;
      }

      limit.add(extraFiles, extraBytes);
      accepted.add(column);
      for (Map.Entry<String, Entry> file : needed.entrySet()) {
        // putIfAbsent keeps a gap entry as it is, so its allColumns flag survives. The field id
        // recorded on it is then ignored by plannedFiles, which reads every accepted column from
        // gap files.
        entries.putIfAbsent(file.getKey(), file.getValue());
        entries.get(file.getKey()).fieldIds.add(column.fieldId());
      }
    }

    return new NdvReadPlan(
        Kind.PLANNED,
        gapFiles,
        gapBytes,
        ImmutableList.copyOf(accepted),
        ImmutableList.copyOf(rejected),
        plannedFiles(entries, accepted));
  }

  /**
   * Lists the added data files of the gap into {@code entries}.
   *
   * <p>The added-file counts of the snapshots' own manifests are checked against the file budget
   * before any manifest is read. Returns false when the gap exceeds the budget; the partially
   * filled entries are discarded with the plan.
   */
  private static boolean listGap(
      Table table,
      List<Snapshot> gap,
      Map<String, Entry> entries,
      ReadLimit limit,
      BooleanSupplier stopped) {
    FileIO io = table.io();
    long counted = 0;
    // every added count is read before any manifest is, so an over-budget gap reads no
    // manifest entry either
    for (Snapshot snapshot : gap) {
      checkListing(stopped);
      for (ManifestFile manifest : addedManifests(snapshot, io)) {
        Integer added = manifest.addedFilesCount();
        // A manifest without an added count counts as zero here; its files are still checked
        // against the budget when listed.
        counted += added != null ? added : 0;
      }

      // The count accumulates over the snapshots and is checked after each one, so no later
      // snapshot's manifests are opened once the budget is passed. Only files are checked here;
      // bytes are known only from the entries, which the second pass checks. The counted files are
      // recorded so gapFiles reports them for the OVER_LIMIT plan.
      if (counted > limit.maxFiles) {
        limit.add(counted, 0);
        return false;
      }
    }

    // the entries are listed only once the counted files fit the budget
    for (Snapshot snapshot : gap) {
      checkListing(stopped);
      if (!listAdded(table, snapshot, entries, limit)) {
        return false;
      }
    }
    return true;
  }

  private static void checkListing(BooleanSupplier stopped) {
    if (isStopped(stopped)) {
      // The listing stops by throwing, unlike read, which returns a STOPPED recount.
      throw new IllegalStateException("The listing of the gap is stopped");
    }
  }

  /** The data manifests written by the snapshot itself. */
  private static List<ManifestFile> addedManifests(Snapshot snapshot, FileIO io) {
    List<ManifestFile> manifests = Lists.newArrayList();
    for (ManifestFile manifest : snapshot.dataManifests(io)) {
      // dataManifests also lists manifests carried over from earlier snapshots; only those whose
      // snapshot id is this snapshot's were written by it. Objects.equals also covers a null id.
      if (Objects.equals(manifest.snapshotId(), snapshot.snapshotId())) {
        manifests.add(manifest);
      }
    }

    return manifests;
  }

  /**
   * Lists a snapshot's added data files.
   *
   * <p>When one of its manifests holds existing files and has no positive sequence number, the
   * snapshot's added files are listed through the snapshot. Otherwise each added manifest is read,
   * and a manifest holding existing files contributes only the entries carrying its own sequence
   * number.
   */
  private static boolean listAdded(
      Table table, Snapshot snapshot, Map<String, Entry> entries, ReadLimit limit) {
    List<ManifestFile> manifests = addedManifests(snapshot, table.io());
    for (ManifestFile manifest : manifests) {
      // With existing files and no positive sequence number, the sequence filter in addedFiles
      // cannot tell this snapshot's entries from carried ones, so the snapshot's added files are
      // listed through addedDataFiles instead.
      if (manifest.hasExistingFiles() && manifest.sequenceNumber() <= 0) {
        return list(snapshot.addedDataFiles(table.io()), entries, limit);
      }
    }

    for (ManifestFile manifest : manifests) {
      try (CloseableIterable<DataFile> files = addedFiles(table, manifest)) {
        if (!list(files, entries, limit)) {
          return false;
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    return true;
  }

  private static CloseableIterable<DataFile> addedFiles(Table table, ManifestFile manifest) {
    CloseableIterable<DataFile> live =
        ManifestFiles.read(manifest, table.io(), table.specs()).select(LISTED_COLUMNS);
    if (!manifest.hasExistingFiles()) {
      return live;
    }

    long sequenceNumber = manifest.sequenceNumber();
    // A manifest holding existing files also carries entries of earlier snapshots; only entries
    // whose file sequence number equals the manifest's were added here. An entry with a null
    // sequence number never matches.
    return CloseableIterable.filter(
        live, file -> Objects.equals(file.fileSequenceNumber(), sequenceNumber));
  }

  /** Lists the entries into the plan, stopping as soon as the budget is exceeded. */
  private static boolean list(
      Iterable<DataFile> files, Map<String, Entry> entries, ReadLimit limit) {
    for (DataFile file : files) {
      // A file met again, in another snapshot or through the fallback listing, is counted once.
      if (entries.containsKey(file.location())) {
        continue;
      }

      // The file is added before the check, so the counts of a failed listing include the file
      // that passed the budget. exceeded is strict, so a listing that reaches the budget exactly
      // still fits.
      limit.add(1, file.fileSizeInBytes());
      if (limit.exceeded()) {
        return false;
      }

      entries.put(file.location(), new Entry(file, null, file.fileSizeInBytes(), true));
    }

    return true;
  }

  /** The data and staged files of the answers that leave the field uncovered, by location. */
  private static Map<String, Entry> uncoveredFiles(
      List<StatisticsAnswer> answers, IntermediateSketchSet coverage, int fieldId) {
    Map<String, Entry> needed = Maps.newLinkedHashMap();
    for (StatisticsAnswer answer : answers) {
      // Answers with any coverage other than UNCOVERED add no file for this field.
      if (coverage.coverage(answer, fieldId) != IntermediateSketchSet.Coverage.UNCOVERED) {
        continue;
      }

      for (DataFile file : answer.dataFiles()) {
        // answers may overlap in their data files; one entry reads once
        needed.putIfAbsent(file.location(), new Entry(file, null, file.fileSizeInBytes(), false));
      }

      for (StagedChangeFile file : answer.stagedFiles()) {
        needed.putIfAbsent(file.location(), new Entry(null, file, file.fileSizeBytes(), false));
      }
    }

    return needed;
  }

  /** Converts the listing into the files to read, in the listing's order. */
  private static List<PlannedFile> plannedFiles(
      Map<String, Entry> entries, List<Types.NestedField> accepted) {
    Set<Integer> acceptedIds =
        ImmutableSet.copyOf(Lists.transform(accepted, Types.NestedField::fieldId));
    List<PlannedFile> files = Lists.newArrayList();
    for (Entry entry : entries.values()) {
      // Gap files are read for every accepted column, other files only for the columns that pulled
      // them in. With no accepted column, every gap file is dropped here and the plan reads
      // nothing.
      Set<Integer> fieldIds = entry.allColumns ? acceptedIds : ImmutableSet.copyOf(entry.fieldIds);
      if (fieldIds.isEmpty()) {
        continue;
      }

      files.add(new PlannedFile(entry.dataFile, entry.stagedFile, entry.sizeBytes, fieldIds));
    }

    return ImmutableList.copyOf(files);
  }

  public Kind kind() {
    return kind;
  }

  /** The files counted by the gap listing, before any column was planned. */
  public long gapFiles() {
    return gapFiles;
  }

  public long gapBytes() {
    return gapBytes;
  }

  public List<Types.NestedField> accepted() {
    return accepted;
  }

  public List<RejectedColumn> rejected() {
    return rejected;
  }

  public List<PlannedFile> files() {
    return files;
  }

  /**
   * Reads the planned files and recounts the accepted columns.
   *
   * <p>Each file is read once, projected to the columns the plan needs it for. Staged rows that add
   * no values are skipped. The stop signal is checked before every file and every {@link
   * #STOP_CHECK_ROWS} rows.
   */
  public Recount read(Table table, Schema schema, int lgK, BooleanSupplier stopped) {
    // Opens files through the table; the package-private overload takes the opener directly.
    return read(schema, lgK, stopped, (file, projection) -> open(table, file, projection));
  }

  Recount read(Schema schema, int lgK, BooleanSupplier stopped, FileOpener opener) {
    Map<Integer, UpdateSketch> sketches = Maps.newLinkedHashMap();
    Map<Integer, Long> rowsRead = Maps.newLinkedHashMap();
    for (Types.NestedField column : accepted) {
      // Every accepted column gets a sketch even when no file is read for it; its sketch then
      // stays empty and its row count zero.
      sketches.put(column.fieldId(), SketchValues.newSketch(lgK));
      rowsRead.put(column.fieldId(), 0L);
    }

    long filesRead = 0;
    long bytesRead = 0;
    for (PlannedFile file : files) {
      if (isStopped(stopped)) {
        return Recount.stopped(filesRead, bytesRead);
      }

      Schema projection = projection(schema, file.fieldIds());
      List<Types.NestedField> columns = projection.columns();
      // The arrays follow the projection's column order, which is also the order of the row's
      // fields.
      Type.PrimitiveType[] types = new Type.PrimitiveType[columns.size()];
      UpdateSketch[] columnSketches = new UpdateSketch[columns.size()];
      for (int pos = 0; pos < columns.size(); pos++) {
        types[pos] = columns.get(pos).type().asPrimitiveType();
        columnSketches[pos] = sketches.get(columns.get(pos).fieldId());
      }

      boolean staged = file.stagedFile() != null;
      long rows = 0;
      long rawRows = 0;
      // a failure observed after a stop is reported as the stop
      try (CloseableIterable<Record> records = opener.open(file, projection);
          CloseableIterator<Record> iterator = records.iterator()) {
        while (iterator.hasNext()) {
          if (sketch(iterator.next(), staged, types, columnSketches)) {
            rows++;
          }

          rawRows++;
          // rawRows also counts skipped staged rows, so the stop is checked every STOP_CHECK_ROWS
          // rows read, not rows sketched.
          if (rawRows % STOP_CHECK_ROWS == 0 && isStopped(stopped)) {
            return Recount.stopped(filesRead, bytesRead);
          }
        }
      } catch (IOException | RuntimeException e) {
        // The counts returned never include the file being read, whether it stopped or failed.
        return isStopped(stopped) ? Recount.stopped(filesRead, bytesRead)
            : Recount.failed(e, filesRead, bytesRead);
      }

      // Row counts and file totals are taken only after a file is read to its end. Every column
      // projected from the file gets the same row count.
      for (Types.NestedField column : columns) {
        rowsRead.merge(column.fieldId(), rows, Long::sum);
      }

      filesRead++;
      bytesRead += file.sizeBytes();
    }

    return new Recount(
        Recount.Status.READ,
        ImmutableMap.copyOf(sketches),
        ImmutableMap.copyOf(rowsRead),
        filesRead,
        bytesRead,
        null);
  }

  /** Adds a row's values to the sketches; false when a staged row adds no values. */
  private static boolean sketch(
      Record row, boolean staged, Type.PrimitiveType[] types, UpdateSketch[] columnSketches) {
    int width = types.length;
    // Staged rows carry an Integer after the projected columns, at position width. Rows for which
    // addsValues is false are left out of the sketches and out of the row count.
    if (staged && !StatisticsFileReaders.addsValues(row.get(width, Integer.class))) {
      return false;
    }

    for (int pos = 0; pos < width; pos++) {
      SketchValues.update(
          columnSketches[pos], SketchValues.toByteBuffer(types[pos], widened(types[pos], row.get(pos))));
    }

    return true;
  }

  /** Widens int and float values read for long and double columns. */
  private static Object widened(Type.PrimitiveType type, Object value) {
    if (type.typeId() == Type.TypeID.LONG && value instanceof Integer) {
      return ((Integer) value).longValue();
    }

    if (type.typeId() == Type.TypeID.DOUBLE && value instanceof Float) {
      return ((Float) value).doubleValue();
    }

    return value;
  }

  /** The table's columns among {@code fieldIds}, every column optional for the reader. */
  private static Schema projection(Schema schema, Set<Integer> fieldIds) {
    List<Types.NestedField> columns = Lists.newArrayList();
    for (Types.NestedField column : TypeUtil.select(schema, fieldIds).columns()) {
      // Every column is made optional so a file without one of the columns yields nulls rather
      // than failing the read.
      columns.add(column.asOptional());
    }

    return new Schema(columns);
  }

  private static CloseableIterable<Record> open(
      Table table, PlannedFile file, Schema projection) {
    if (file.dataFile() != null) {
      DataFile dataFile = file.dataFile();
      return StatisticsFileReaders.dataFile(
          table.io(),
          dataFile,
          table.specs().get(dataFile.specId()),
          projection,
          StatisticsFileReaders.nameMapping(table));
    }

    return StatisticsFileReaders.stagedFileWithOp(table.io(), file.stagedFile(), projection);
  }

  private static boolean isStopped(BooleanSupplier stopped) {
    // isInterrupted leaves the interrupt flag set for the caller.
    return stopped.getAsBoolean() || Thread.currentThread().isInterrupted();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("kind", kind)
        .add("gapFiles", gapFiles)
        .add("gapBytes", gapBytes)
        .add("accepted", accepted.size())
        .add("rejected", rejected.size())
        .add("files", files.size())
        .toString();
  }

  /** One file of the plan: either a data file or a staged file. */
  public static class PlannedFile {
    private final DataFile dataFile;
    private final StagedChangeFile stagedFile;
    private final long sizeBytes;
    private final Set<Integer> fieldIds;

    private PlannedFile(
        DataFile dataFile, StagedChangeFile stagedFile, long sizeBytes, Set<Integer> fieldIds) {
      this.dataFile = dataFile;
      this.stagedFile = stagedFile;
      this.sizeBytes = sizeBytes;
      this.fieldIds = fieldIds;
    }

    public DataFile dataFile() {
      return dataFile;
    }

    public StagedChangeFile stagedFile() {
      return stagedFile;
    }

    public String location() {
      return dataFile != null ? dataFile.location() : stagedFile.location();
    }

    public long sizeBytes() {
      return sizeBytes;
    }

    /** The columns read from this file, intersected with the accepted columns. */
    public Set<Integer> fieldIds() {
      return fieldIds;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("location", location())
          .add("sizeBytes", sizeBytes)
          .add("fieldIds", fieldIds)
          .toString();
    }
  }

  /** A candidate column whose extra files did not fit the budget that remained. */
  public static class RejectedColumn {
    private final Types.NestedField column;
    private final long files;
    private final long bytes;

    private RejectedColumn(Types.NestedField column, long files, long bytes) {
      this.column = column;
      this.files = files;
      this.bytes = bytes;
    }

    public Types.NestedField column() {
      return column;
    }

    /** The files the plan did not already hold when the column was considered. */
    public long files() {
      return files;
    }

    public long bytes() {
      return bytes;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("column", column.name())
          .add("files", files)
          .add("bytes", bytes)
          .toString();
    }
  }

  /** The product of reading the plan's files. */
  public static class Recount {
    public enum Status {
      READ,
      STOPPED,
      FAILED
    }

    private final Status status;
    private final Map<Integer, UpdateSketch> sketches;
    private final Map<Integer, Long> rowsRead;
    private final long filesRead;
    private final long bytesRead;
    private final Exception failure;

    private Recount(
        Status status,
        Map<Integer, UpdateSketch> sketches,
        Map<Integer, Long> rowsRead,
        long filesRead,
        long bytesRead,
        Exception failure) {
      this.status = status;
      this.sketches = sketches;
      this.rowsRead = rowsRead;
      this.filesRead = filesRead;
      this.bytesRead = bytesRead;
      this.failure = failure;
    }

    private static Recount stopped(long filesRead, long bytesRead) {
      return new Recount(
          Status.STOPPED, ImmutableMap.of(), ImmutableMap.of(), filesRead, bytesRead, null);
    }

    private static Recount failed(Exception failure, long filesRead, long bytesRead) {
      return new Recount(
          Status.FAILED, ImmutableMap.of(), ImmutableMap.of(), filesRead, bytesRead, failure);
    }

    public Status status() {
      return status;
    }

    /** The filled sketches by field id; empty unless {@link #status()} is READ. */
    public Map<Integer, UpdateSketch> sketches() {
      return sketches;
    }

    /** The rows added to a column's sketch; zero for an unknown column. */
    public long rowsRead(int fieldId) {
      return rowsRead.getOrDefault(fieldId, 0L);
    }

    public long filesRead() {
      return filesRead;
    }

    public long bytesRead() {
      return bytesRead;
    }

    public Exception failure() {
      return failure;
    }
  }

  /** The file and byte budget, shared by the listing and the planning. */
  private static class ReadLimit {
    private final long maxFiles;
    private final long maxBytes;
    private long files = 0;
    private long bytes = 0;

    private ReadLimit(long maxFiles, long maxBytes) {
      this.maxFiles = maxFiles;
      this.maxBytes = maxBytes;
    }

    private boolean fits(long moreFiles, long moreBytes) {
      return files + moreFiles <= maxFiles && bytes + moreBytes <= maxBytes;
    }

    private void add(long moreFiles, long moreBytes) {
      files += moreFiles;
      bytes += moreBytes;
    }

    private boolean exceeded() {
      return files > maxFiles || bytes > maxBytes;
    }
  }

  /** The planner's record of one file. */
  private static class Entry {
    private final DataFile dataFile;
    private final StagedChangeFile stagedFile;
    private final long sizeBytes;
    private final boolean allColumns;
    private final Set<Integer> fieldIds = Sets.newLinkedHashSet();

    private Entry(DataFile dataFile, StagedChangeFile stagedFile, long sizeBytes, boolean allColumns) {
      this.dataFile = dataFile;
      this.stagedFile = stagedFile;
      this.sizeBytes = sizeBytes;
      this.allColumns = allColumns;
    }
  }
}
