/*
 * Opens the Avro staged change file at its recorded location and returns its rows, resolved
 * against the projection, as a closeable iterable.
 */
package org.apache.iceberg.connect.data.copyonwrite;

import org.apache.iceberg.Schema;
import org.apache.iceberg.avro.Avro;
import org.apache.iceberg.connect.events.StagedChangeFile;
import org.apache.iceberg.data.avro.PlannedDataReader;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;

/** Reads the rows of one Avro {@link StagedChangeFile}, projected to the given columns. */
public final class StagedChangeFileReader {

  private StagedChangeFileReader() {}

  public static CloseableIterable<org.apache.iceberg.data.Record> open(
      FileIO io, StagedChangeFile file, Schema projection) {
    InputFile input = io.newInputFile(file.location());
    // Container reuse is off, so each record is a separate object that the caller can keep after
    // the iterator moves on.
    return Avro.read(input)
        .project(projection)
        .reuseContainers(false)
        .createResolvingReader(PlannedDataReader::create)
        .build();
  }
}
