package org.apache.iceberg.connect.data.copyonwrite;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.FileInfo;
import org.apache.iceberg.io.SupportsPrefixOperations;
import org.apache.iceberg.relocated.com.google.common.collect.Lists;
import org.apache.iceberg.relocated.com.google.common.collect.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes staging files that are no longer referenced and older than a TTL.
 *
 * <p>A referenced location is kept, whatever its age. Unreferenced files within the TTL are kept
 * too, as they may belong to a step still in flight.
 */
public final class StagingOrphanCleaner {

  private static final Logger LOG = LoggerFactory.getLogger(StagingOrphanCleaner.class);

  private StagingOrphanCleaner() {}

  /**
   * What a cleanup pass deleted and kept. {@code supported} is false when the FileIO offers no
   * prefix listing; {@code cancelled} is true when the listing contained none of the expected
   * anchors, which points at a different spelling of the locations. In both cases nothing was
   * deleted.
   */
  public static final class CleanupResult {
    private final int deleted;
    private final int kept;
    private final boolean supported;
    private final boolean cancelled;

    private CleanupResult(int deleted, int kept, boolean supported, boolean cancelled) {
      this.deleted = deleted;
      this.kept = kept;
      this.supported = supported;
      this.cancelled = cancelled;
    }

    public int deleted() {
      return deleted;
    }

    public int kept() {
      return kept;
    }

    public boolean supported() {
      return supported;
    }

    public boolean cancelled() {
      return cancelled;
    }
  }

  /** The anchor locations that start with the directory prefix. */
  private static Set<String> anchorsUnder(String directoryPrefix, Set<String> anchorLocations) {
    Set<String> under = Sets.newHashSet();
    for (String location : anchorLocations) {
      if (location.startsWith(directoryPrefix)) {
        under.add(location);
      }
    }
    return under;
  }

  /**
   * Lists the files under the staging prefix and deletes the ones that are not live and older than
   * the TTL. The location strings are compared as they are.
   *
   * <p>Aborts without deleting a single file when the listing contains none of the anchors under
   * the prefix: an anchor appearing in the listing shows that the listed locations are spelled the
   * same way as the stored ones.
   */
  public static CleanupResult cleanOrphans(
      FileIO io,
      String stagingPrefix,
      Set<String> liveLocations,
      Set<String> anchorLocations,
      long orphanTtlMs,
      long nowMs,
      BooleanSupplier stopped) {
    if (!(io instanceof SupportsPrefixOperations)) {
      LOG.warn(
          "FileIO {} does not support prefix listing, skipping staging orphan cleanup of {};"
              + " configure a storage lifecycle rule on that location instead",
          io.getClass().getName(),
          stagingPrefix);
      // Nothing was listed, so both counts are zero.
      return new CleanupResult(0, 0, false, false);
    }

    // Directory matching needs the trailing slash, a sibling path like
    // "/tmp/staging-other" starts with the staging location string but is not in it.
    String directoryPrefix = stagingPrefix.endsWith("/") ? stagingPrefix : stagingPrefix + "/";
    Set<String> expected = anchorsUnder(directoryPrefix, anchorLocations);
    // With no anchors under the prefix there is nothing to check the listing against, so it counts
    // as agreeing from the start.
    boolean listingAgrees = expected.isEmpty();
    List<String> orphans = Lists.newArrayList();
    int kept = 0;
    int unknownAge = 0;
    for (FileInfo file : ((SupportsPrefixOperations) io).listPrefix(directoryPrefix)) {
      // One matching anchor is enough; later files do not change the outcome.
      listingAgrees = listingAgrees || expected.contains(file.location());
      // The live check comes first, so a referenced file is kept even when its age is unknown or
      // past the TTL.
      if (liveLocations.contains(file.location())) {
        kept++;
      } else if (file.createdAtMillis() <= 0L) {
        // No age, no safe deletion.
        kept++;
        unknownAge++;
      } else if (nowMs - file.createdAtMillis() > orphanTtlMs) {
        orphans.add(file.location());
      } else {
        // Within the TTL, it may be a file of an in-flight step.
        kept++;
      }
    }

    // expected is never empty here, since an empty set starts listingAgrees as true, so next()
    // always has an element.
    if (!listingAgrees) {
      // Deleting by locations spelled differently from the stored ones would delete live data.
      LOG.warn(
          "Staging cleanup of {} cancelled: the listing returned {} file(s) and none of the {} file(s)"
              + " still in use as anchors, such as {}. The storage spells listed locations differently"
              + " from the ones this connector wrote, and deleting by them would delete live data",
          stagingPrefix,
          kept + orphans.size(),
          expected.size(),
          expected.iterator().next());
      // Every listed file counts as kept, live or not.
      return new CleanupResult(0, kept + orphans.size(), true, true);
    }

    if (unknownAge > 0) {
      LOG.warn(
          "Staging cleanup of {} kept {} unreachable file(s) whose age is unknown: the FileIO {}"
              + " reports no creation time. They are never deleted by the connector; configure"
              + " a storage lifecycle rule on that location instead",
          stagingPrefix,
          unknownAge,
          io.getClass().getName());
    }

    // Deletion starts only after the whole listing is read and checked, so a mismatch is found
    // before any file is removed.
    int deleted = deleteOrphans(io, stagingPrefix, orphans, stopped);

    // Orphans left in place by a failure or a stop count as kept, so deleted plus kept always
    // equals the number of listed files.
    kept += orphans.size() - deleted;
    if (deleted > 0) {
      LOG.info(
          "Deleted {} orphaned staging file(s) under {}, kept {}", deleted, stagingPrefix, kept);
    }

    return new CleanupResult(deleted, kept, true, false);
  }

  private static int deleteOrphans(
      FileIO io, String stagingPrefix, List<String> orphans, BooleanSupplier stopped) {
    int deleted = 0;
    for (String location : orphans) {
      // Checked before every deletion so a shutdown does not wait until all deletions are done.
      if (stopped.getAsBoolean()) {
        return deleted;
      }
      try {
        io.deleteFile(location);
        deleted++;
      } catch (RuntimeException e) {
        // A failure during shutdown is logged at debug and ends the pass; any other failure is
        // warned about and the loop goes on.
        if (stopped.getAsBoolean() || Thread.currentThread().isInterrupted()) {
          LOG.debug(
              "Staging cleanup of {} stopped by the shutdown at {}", stagingPrefix, location, e);
          return deleted;
        }

        LOG.warn("Failed to delete orphaned staging file: {}", location, e);
      }
    }
    return deleted;
  }
}
