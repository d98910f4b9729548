package org.apache.iceberg.connect.data;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.iceberg.BlobMetadata;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.StatisticsFile;
import org.apache.iceberg.Table;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Maps;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.apache.iceberg.util.SnapshotUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Resolves the NDV statistics chain of a snapshot. */
public class NdvChain {

  private static final Logger LOG = LoggerFactory.getLogger(NdvChain.class);

  public static final String STATISTICS_ENABLED_PROP = "kafka.connect.statistics-enabled";

  /** Snapshot summary property naming the change set of a connector commit. */
  static final String CHANGE_SET_ID_PROP = "kafka.connect.copy-on-write.change-set-id";

  /** Kind of resolved NDV statistics chain. */
  public enum Kind {
    /** A statistics file describing an ancestor snapshot serves as base. */
    BASE,

    /** Statistics start from an empty table. */
    EMPTY_BASE,

    /** No base can be found in the lineage. */
    NO_BASELINE
  }

  private final Kind kind;
  private final StatisticsFile base;
  private final Schema baseSchema;
  private final List<Snapshot> gap;
  private final List<StatisticsAnswer> answers;

  private NdvChain(
      Kind kind,
      StatisticsFile base,
      Schema baseSchema,
      List<Snapshot> gap,
      List<StatisticsAnswer> answers,
      Set<Long> passedOwn) {
    this.kind = kind;
    this.base = base;
    this.baseSchema = baseSchema;
    this.gap = ImmutableList.copyOf(gap);
    // Only answers for connector snapshots passed during the walk are kept; others are dropped.
    this.answers =
        answers.stream()
            .filter(answer -> passedOwn.contains(answer.snapshotId()))
            .collect(ImmutableList.toImmutableList());
  }

  /**
   * Build the NDV chain of a snapshot by walking its parents. The walk stops at:
   *
   * <ul>
   *   <li>a snapshot with a statistics file that still describes it -> {@link Kind#BASE}
   *   <li>an empty table ({@code total-data-files} of {@code 0}, or the root) behind snapshots all marked with
   *       {@link #STATISTICS_ENABLED_PROP} -> {@link Kind#EMPTY_BASE}
   *   <li>otherwise the root or an expired parent -> {@link Kind#NO_BASELINE}
   * </ul>
   *
   * Snapshots of the connector (by snapshot id or change-set id) are skipped; only answers of those passed are kept.
   *
   * @param table base table
   * @param snapshotId snapshot to resolve from
   * @param ownSnapshotIds snapshot ids committed by the connector
   * @param ownChangeSetIds change-set ids committed by the connector
   * @param answers answers
   */
  public static NdvChain resolve(
      Table table,
      long snapshotId,
      Set<Long> ownSnapshotIds,
      Set<String> ownChangeSetIds,
      List<StatisticsAnswer> answers) {
    return resolve(LOG, table, snapshotId, ownSnapshotIds, ownChangeSetIds, answers);
  }

  static NdvChain resolve(
      Logger logger,
      Table table,
      long snapshotId,
      Set<Long> ownSnapshotIds,
      Set<String> ownChangeSetIds,
      List<StatisticsAnswer> answers) {
    Snapshot snapshot = table.snapshot(snapshotId);
    Preconditions.checkArgument(
        snapshot != null, "Cannot find snapshot %s of table %s", snapshotId, table.name());

    Map<Long, StatisticsFile> records = Maps.newHashMap();
    // The first statistics file listed for a snapshot wins.
    for (StatisticsFile file : table.statisticsFiles()) {
      // keep the first statistics file of each snapshot
      records.putIfAbsent(file.snapshotId(), file);
    }

    List<Snapshot> gap = Lists.newArrayList();
    // Unlike gap, this also counts replace snapshots. For example, a walk over append, replace,
    // append gives gapSnapshots 3 and a gap size of 2.
    int gapSnapshots = 0;
    // This turns false at the first non-replace, non-connector snapshot without the property;
    // replace snapshots never change it.
    boolean marked = true;
    Set<Long> passedOwn = Sets.newHashSet();

    Snapshot current = snapshot;
    while (true) {
      // Connector snapshots are never a base and never enter gap or the count.
      if (isOwn(current, ownSnapshotIds, ownChangeSetIds)) {
        passedOwn.add(current.snapshotId());
      } else {
        // The statistics file is checked before the empty-table test, so a snapshot with 0 files
        // and a describing file resolves to BASE.
        StatisticsFile record = recordOf(table, records, current);
        if (record != null) {
          Schema baseSchema = SnapshotUtil.schemaFor(table, current.snapshotId());
          return new NdvChain(Kind.BASE, record, baseSchema, gap, answers, passedOwn);
        }

        // Only an exact 0 counts; a missing or unparsable summary gives -1. The empty snapshot
        // itself is returned before it is added to gap.
        if (marked && totalDataFiles(current) == 0) {
          return emptyBase(logger, table, snapshotId, gap, gapSnapshots, answers, passedOwn);
        }

        gapSnapshots++;
        if (!"replace".equals(current.operation())) {
          gap.add(current);
          marked = marked && isMarked(current);
        }
      }

      Long parentId = current.parentId();
      if (parentId == null) {
        // At the root, which is already added to gap, an empty start is assumed only if every
        // passed non-replace snapshot was marked.
        return marked
            ? emptyBase(logger, table, snapshotId, gap, gapSnapshots, answers, passedOwn)
            : new NdvChain(Kind.NO_BASELINE, null, null, gap, answers, passedOwn);
      }

      Snapshot parent = table.snapshot(parentId);
      // An expired parent gives NO_BASELINE even when all passed snapshots were marked.
      if (parent == null) {
        // parent snapshot has expired
        return new NdvChain(Kind.NO_BASELINE, null, null, gap, answers, passedOwn);
      }
      current = parent;
    }
  }

  /** Chain starting from an empty table; logs the snapshots it covers. */
  private static NdvChain emptyBase(
      Logger logger,
      Table table,
      long snapshotId,
      List<Snapshot> gap,
      int gapSnapshots,
      List<StatisticsAnswer> answers,
      Set<Long> passedOwn) {
    if (gapSnapshots > 0) {
      // Missing added-data-files counts as 0, so the logged total can undercount.
      long files = gap.stream().mapToLong(NdvChain::addedDataFiles).sum();

      logger.info(
          "Statistics of table {} at snapshot {} start from an empty table behind {} snapshots ({} data files)"
              + " the connector committed with statistics enabled: a failed start of statistics is recovered",
          table.name(),
          snapshotId,
          gapSnapshots,
          files);
    }
    return new NdvChain(Kind.EMPTY_BASE, null, null, gap, answers, passedOwn);
  }

  private static StatisticsFile recordOf(
      Table table, Map<Long, StatisticsFile> records, Snapshot snapshot) {
    StatisticsFile record = records.get(snapshot.snapshotId());
    // A file that no longer describes its snapshot is treated as absent, and the walk continues to
    // the parent.
    return record != null && describes(table, record, snapshot) ? record : null;
  }

  /**
   * Whether the record still describes the snapshot: no non-replace snapshot between the
   * {@link BlobMetadata#sourceSnapshotId} of any of its theta sketch blobs and the snapshot added data files.
   */
  static boolean describes(Table table, StatisticsFile record, Snapshot snapshot) {
    Set<Long> sources = Sets.newHashSet();
    for (BlobMetadata blob : record.blobMetadata()) {
      if (NdvBaseline.thetaFieldId(blob.type(), blob.fields()) != null
          && blob.sourceSnapshotId() != snapshot.snapshotId()) {
        sources.add(blob.sourceSnapshotId());
      }
    }

    for (long source : sources) {
      if (!noValuesAddedSince(table, source, snapshot)) {
        return false;
      }
    }
    return true;
  }

  private static boolean noValuesAddedSince(Table table, long sourceId, Snapshot snapshot) {
    Snapshot current = snapshot;
    // The snapshot itself is checked but the source is not. For example, with source 10 and
    // snapshot 12, whose parent is 11 and grandparent is 10, snapshots 12 and 11 are checked.
    while (current.snapshotId() != sourceId) {
      if (!"replace".equals(current.operation()) && addedDataFilesOf(current)) {
        return false;
      }
      Long parentId = current.parentId();
      current = parentId == null ? null : table.snapshot(parentId);
      // Reaching the root or an expired parent without meeting the source returns false.
      if (current == null) {
        // source snapshot is not an ancestor of the snapshot
        return false;
      }
    }
    return true;
  }

  /**
   * Whether the snapshot added data files. Without {@code added-data-files} in its summary, it counts as adding
   * data files only when {@code total-data-files} is unavailable too.
   */
  private static boolean addedDataFilesOf(Snapshot snapshot) {
    Map<String, String> summary = snapshot.summary();
    // A null summary, or an added-data-files value that cannot be parsed, gives -1 and therefore
    // counts as adding files. For example, a summary of only {total-data-files: 5} returns false.
    if (summary == null || summary.containsKey("added-data-files")) {
      return summaryLong(snapshot, "added-data-files") != 0;
    }
    return totalDataFiles(snapshot) < 0;
  }

  private static boolean isOwn(
      Snapshot snapshot, Set<Long> ownSnapshotIds, Set<String> ownChangeSetIds) {
    if (ownSnapshotIds.contains(snapshot.snapshotId())) {
      return true;
    }
    Map<String, String> summary = snapshot.summary();
    String changeSetId = summary == null ? null : summary.get(CHANGE_SET_ID_PROP);
    return changeSetId != null && ownChangeSetIds.contains(changeSetId);
  }

  /** Whether the snapshot was committed with statistics enabled; {@code false} without the property. */
  private static boolean isMarked(Snapshot snapshot) {
    Map<String, String> summary = snapshot.summary();
    // Only "true", ignoring case, marks the snapshot; any other value or a missing value is false.
    return summary != null && Boolean.parseBoolean(summary.get(STATISTICS_ENABLED_PROP));
  }

  /** Summary {@code total-data-files} of Iceberg snapshot, or {@code -1} if unavailable. */
  private static long totalDataFiles(Snapshot snapshot) {
    return summaryLong(snapshot, "total-data-files");
  }

  private static long addedDataFiles(Snapshot snapshot) {
    return Math.max(0, summaryLong(snapshot, "added-data-files"));
  }

  /** Summary property of Iceberg snapshot as a long, or {@code -1} if missing or not a number. */
  private static long summaryLong(Snapshot snapshot, String property) {
    Map<String, String> summary = snapshot.summary();
    String value = summary == null ? null : summary.get(property);
    if (value == null) {
      return -1;
    }
    try {
      // Surrounding whitespace is tolerated, and negative numbers are returned as they are.
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public Kind kind() {
    return kind;
  }

  public StatisticsFile base() {
    return base;
  }

  public Schema baseSchema() {
    return baseSchema;
  }

  /** Non-replace snapshots not of the connector between the resolved snapshot and the base, newest first. */
  public List<Snapshot> gap() {
    return gap;
  }

  /** Answers of the connector snapshots passed while resolving. */
  public List<StatisticsAnswer> answers() {
    return answers;
  }
}
