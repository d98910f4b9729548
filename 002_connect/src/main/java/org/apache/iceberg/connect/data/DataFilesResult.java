/*
 * Bundles what one table's writer produced for a commit: the data files, the optional sketch file
 * and the source topics of the written records, tagged with the data-files kind. It exposes them
 * through the RecordWriteResult interface.
 */
package org.apache.iceberg.connect.data;

import java.util.List;
import java.util.Set;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.connect.events.SketchFile;
import org.apache.iceberg.connect.events.TableReference;

/** The data files written to one table for a commit, with their sketch file (may be null). */
public class DataFilesResult implements RecordWriteResult {

  private final TableReference tableReference;
  private final List<DataFile> dataFiles;
  private final SketchFile sketchFile;
  private final Set<String> sourceTopics;

  /**
   * Package-private, so only code in this package builds it. The list and the set are kept as
   * given, not copied, so they are the writer's own instances.
   */
  DataFilesResult(
      TableReference tableReference,
      List<DataFile> dataFiles,
      SketchFile sketchFile,
      Set<String> sourceTopics) {
    this.tableReference = tableReference;
    this.dataFiles = dataFiles;
    // Null when the table keeps no statistics, as the writer then has no sketch collector.
    this.sketchFile = sketchFile;
    this.sourceTopics = sourceTopics;
  }

  @Override
  public Kind kind() {
    // A fixed tag, so readers of a RecordWriteResult can tell this kind from others.
    return Kind.DATA_FILES;
  }

  @Override
  public TableReference tableReference() {
    return tableReference;
  }

  @Override
  public Set<String> sourceTopics() {
    return sourceTopics;
  }

  public List<DataFile> dataFiles() {
    return dataFiles;
  }

  public SketchFile sketchFile() {
    return sketchFile;
  }
}
