/*
 * Reads the live rows of one scan task: the data file is read with the delete filter's schema,
 * deleted rows are dropped, and each remaining row is then narrowed to the requested projection.
 */
package org.apache.iceberg.connect.data.copyonwrite;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Schema;
import org.apache.iceberg.connect.data.RecordProjection;
import org.apache.iceberg.connect.data.StatisticsFileReaders;
import org.apache.iceberg.data.GenericDeleteFilter;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.mapping.NameMapping;

/**
 * Opens the live rows of one affected data file, with its delete files applied, projected to the
 * given columns.
 */
final class AffectedFileReader {
  private AffectedFileReader() {}

  static CloseableIterable<org.apache.iceberg.data.Record> open(
      FileIO io,
      FileScanTask task,
      Schema tableSchema,
      Schema projection,
      NameMapping nameMapping) {
    GenericDeleteFilter deletes = new GenericDeleteFilter(io, task, tableSchema, projection);
    // The delete filter's required schema can hold more columns than the projection, because
    // applying the deletes needs them, so the file is read with it.
    Schema readSchema = deletes.requiredSchema();
    CloseableIterable<org.apache.iceberg.data.Record> records =
        deletes.filter(StatisticsFileReaders.dataFile(io, task, readSchema, nameMapping));

    RecordProjection projector = RecordProjection.create(readSchema, projection);
    return CloseableIterable.transform(records, projector::wrap);
  }
}
