/*
 * Combines Hadoop configuration, delegating file operations and storage credentials into one
 * contract, and adds methods that open raw streams by location.
 */
package org.apache.iceberg.rest.jindo;

import org.apache.iceberg.hadoop.HadoopConfigurable;
import org.apache.iceberg.io.DelegateFileIO;
import org.apache.iceberg.io.PositionOutputStream;
import org.apache.iceberg.io.SeekableInputStream;
import org.apache.iceberg.io.SupportsStorageCredentials;

public interface DlfInnerFileIO extends HadoopConfigurable, DelegateFileIO, SupportsStorageCredentials {

    SeekableInputStream newInStream(String location);

    /**
     * The overwrite flag is passed through, so its meaning for an existing file is left to each
     * implementation.
     */
    PositionOutputStream newOutStream(String location, boolean overwrite);
}
