package org.apache.iceberg.rest.io;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Implemented by FileIOs that can return the Hadoop FileSystem serving a given path.
 */
public interface SupportsHadoopFileSystem {
  /**
   * Gets a Hadoop FileSystem for the given path.
   *
   * @param path the path to get the FileSystem for
   * @return the FileSystem instance
   */
  FileSystem getFileSystem(Path path);
}
