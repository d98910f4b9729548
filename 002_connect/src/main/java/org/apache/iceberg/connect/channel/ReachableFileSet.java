package org.apache.iceberg.connect.channel;

import java.util.Set;

import org.apache.iceberg.relocated.com.google.common.collect.Sets;

/**
 * The staging files a table can still reach. Live files are kept by the cleanup; anchors are live
 * files whose presence in a listing shows that the listed locations are spelled as the stored ones.
 */
class ReachableFileSet {

  private final Set<String> live = Sets.newHashSet();
  private final Set<String> anchors = Sets.newHashSet();

  /** Adds a file that is kept and also checks the listing. */
  void addAnchor(String location) {
    anchors.add(location);
    live.add(location);
  }

  void addLive(String location) {
    live.add(location);
  }

  Set<String> live() {
    return live;
  }

  Set<String> anchors() {
    return anchors;
  }
}
