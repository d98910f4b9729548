package org.apache.iceberg.connect.data.copyonwrite;

import org.apache.iceberg.connect.events.TableReference;

/** Where the staged change files and the sketch files of a table are written. */
public final class StagedChangeFileWriter {

  /** The staging folder under the table location when no staging location is configured. */
  static final String DEFAULT_STAGING_DIR = "kafka-connect-staging";

  private StagedChangeFileWriter() {}

  /** The configured staging location, else one under the table's location. */
  public static String stagingLocation(String tableLocation, String configured) {
    return configured != null
        ? configured
        : withoutTrailingSlash(tableLocation) + "/" + DEFAULT_STAGING_DIR;
  }

  /**
   * The directory of one table and connector group under the staging location, without a trailing
   * slash: {@code <staging location>/<table identifier>/<connect group id>}.
   */
  public static String stagingDirectory(
      String stagingLocation, TableReference tableReference, String connectGroupId) {
    return withoutTrailingSlash(stagingLocation)
        + "/" + tableReference.identifier() + "/" + connectGroupId;
  }

  private static String withoutTrailingSlash(String location) {
    return location.endsWith("/") ? location.substring(0, location.length() - 1) : location;
  }
}
