/*
 * Maps each target column to the position of the source column with the same field id once, then
 * copies values by those positions into new records.
 */
package org.apache.iceberg.connect.data;

import java.util.List;

import org.apache.iceberg.Schema;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.types.Types;

/** Narrows records of a source schema to the top-level columns of a target schema, by field id. */
public class RecordProjection {

  private final Types.StructType targetType;
  private final int[] sourcePositions;

  private RecordProjection(Types.StructType targetType, int[] sourcePositions) {
    this.targetType = targetType;
    this.sourcePositions = sourcePositions;
  }

  public static RecordProjection create(Schema source, Schema target) {
    List<Types.NestedField> sourceColumns = source.columns();
    List<Types.NestedField> targetColumns = target.columns();
    int[] positions = new int[targetColumns.size()];
    // For each target column, the source columns are searched in order. For source ids [1, 2, 3]
    // and target ids [3, 1], the positions become [2, 0].
    for (int pos = 0; pos < positions.length; pos++) {
      int fieldId = targetColumns.get(pos).fieldId();
      positions[pos] = -1;
      for (int sourcePos = 0; sourcePos < sourceColumns.size(); sourcePos++) {
        if (sourceColumns.get(sourcePos).fieldId() == fieldId) {
          positions[pos] = sourcePos;
          break;
        }
      }

      // A target field id absent from the source fails here with IllegalArgumentException, so wrap
      // never reads position -1.
      Preconditions.checkArgument(
          positions[pos] >= 0, "Cannot project missing column: %s", targetColumns.get(pos));
    }

    return new RecordProjection(target.asStruct(), positions);
  }

  /** A new record of the target columns, holding the values of the given record. */
  public Record wrap(Record record) {
    Record projected = GenericRecord.create(targetType);
    for (int pos = 0; pos < sourcePositions.length; pos++) {
      // Values are copied by reference, so nested records or collections are shared with the
      // source record.
      projected.set(pos, record.get(sourcePositions[pos]));
    }

    return projected;
  }
}
