package org.apache.iceberg.connect.data.copyonwrite;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.iceberg.connect.events.SketchFile;
import org.apache.iceberg.connect.events.StagedChangeFile;
import org.apache.iceberg.connect.events.TableReference;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.relocated.com.google.common.collect.ImmutableList;
import org.apache.iceberg.util.JsonUtil;

/**
 * The files of one copy-on-write change set, kept as a plain JSON file under the staging
 * directory: {@code {"staged-files": [{"location", "file-size-bytes"}], "sketch-files":
 * [{"location", "file-size", "footer-size"}]}}.
 */
public final class ChangeSetManifest {

  private static final String CHANGE_SETS_DIR = "change-sets";

  private final List<StagedChangeFile> stagedFiles;
  private final List<SketchFile> sketchFiles;

  public ChangeSetManifest(List<StagedChangeFile> stagedFiles, List<SketchFile> sketchFiles) {
    this.stagedFiles = ImmutableList.copyOf(stagedFiles);
    this.sketchFiles = ImmutableList.copyOf(sketchFiles);
  }

  /** Reads a manifest; throws NotFoundException when the file is absent. */
  public static ChangeSetManifest read(FileIO io, String location) {
    try (InputStream in = io.newInputFile(location).newStream()) {
      JsonNode node = JsonUtil.mapper().readTree(in);
      return new ChangeSetManifest(
          JsonUtil.getObjectList(
              "staged-files",
              node,
              file ->
                  new StagedChangeFile(
                      JsonUtil.getString("location", file),
                      JsonUtil.getLong("file-size-bytes", file))),
          JsonUtil.getObjectList(
              "sketch-files",
              node,
              file ->
                  new SketchFile(
                      JsonUtil.getString("location", file),
                      JsonUtil.getLong("file-size", file),
                      JsonUtil.getLong("footer-size", file))));
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read change set manifest " + location, e);
    }
  }

  /** The location of the manifest of a change set of a table and connector group. */
  public static String location(
      String stagingLocation, TableReference tableReference, String groupId, UUID changeSetId) {
    return StagedChangeFileWriter.stagingDirectory(stagingLocation, tableReference, groupId)
        + "/" + CHANGE_SETS_DIR + "/" + changeSetId + ".json";
  }

  public List<StagedChangeFile> stagedFiles() {
    return stagedFiles;
  }

  public List<SketchFile> sketchFiles() {
    return sketchFiles;
  }
}
