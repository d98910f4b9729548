/*
 * Carries one snapshot's files for statistics work, either data files or staged change files, plus
 * an optional sketch file. Each factory fills one list and leaves the other empty, so callers can
 * read both lists without a null check.
 */
package org.apache.iceberg.connect.data;

import java.util.List;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.connect.events.SketchFile;
import org.apache.iceberg.connect.events.StagedChangeFile;
import org.apache.iceberg.relocated.com.google.common.base.MoreObjects;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;

/** The data files or staged files of a snapshot, with an optional sketch file. */
public class StatisticsAnswer {

  private final long snapshotId;
  private final List<DataFile> dataFiles;
  private final List<StagedChangeFile> stagedFiles;
  /**
   * May be null; toString prints its location only when present.
   */
  private final SketchFile sketchFile;

  private StatisticsAnswer(
      long snapshotId,
      List<DataFile> dataFiles,
      List<StagedChangeFile> stagedFiles,
      SketchFile sketchFile) {
    this.snapshotId = snapshotId;
    this.dataFiles = dataFiles;
    this.stagedFiles = stagedFiles;
    this.sketchFile = sketchFile;
  }

  /**
   * Rejects a null list with IllegalArgumentException, then copies it into an immutable list,
   * which also throws NullPointerException on a null element; sketchFile may be null.
   */
  public static StatisticsAnswer ofDataFiles(
      long snapshotId, List<DataFile> dataFiles, SketchFile sketchFile) {
    Preconditions.checkArgument(dataFiles != null, "Invalid data files: null");
    return new StatisticsAnswer(
        snapshotId, ImmutableList.copyOf(dataFiles), ImmutableList.of(), sketchFile);
  }

  public static StatisticsAnswer ofStagedFiles(
      long snapshotId, List<StagedChangeFile> stagedFiles, SketchFile sketchFile) {
    Preconditions.checkArgument(stagedFiles != null, "Invalid staged files: null");
    return new StatisticsAnswer(
        snapshotId, ImmutableList.of(), ImmutableList.copyOf(stagedFiles), sketchFile);
  }

  public long snapshotId() {
    return snapshotId;
  }

  public List<DataFile> dataFiles() {
    return dataFiles;
  }

  public List<StagedChangeFile> stagedFiles() {
    return stagedFiles;
  }

  public SketchFile sketchFile() {
    return sketchFile;
  }

  @Override
  public String toString() {
    // Prints list sizes rather than the files themselves.
    return MoreObjects.toStringHelper(this)
        .add("snapshotId", snapshotId)
        .add("dataFiles", dataFiles.size())
        .add("stagedFiles", stagedFiles.size())
        .add("sketchFile", sketchFile == null ? null : sketchFile.location())
        .toString();
  }
}
