/*
 * Serializes three structs with Thrift's compact protocol, reads each back into a fresh empty
 * instance of the same type, and prints the struct, the encoded length, the copy and whether the
 * two compare equal. The geospatial statistics get a bounding box and two type codes before their
 * round trip.
 */
package org.apache.parquet.format;

import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TBase;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TDeserializer;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TSerializer;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TCompactProtocol;

/** Writes each struct with TCompactProtocol, reads it back and prints whether it is equal. */
public class FormatExample {
  public static void main(String[] args) throws TException {
    GeospatialStatistics stats = new GeospatialStatistics()
        .setBbox(new BoundingBox(-122.5, -122.3, 37.7, 37.8));
    stats.addToGeospatial_types(1); // Point
    stats.addToGeospatial_types(3); // Polygon
    roundTrip(new GeometryType().setCrs("OGC:CRS84"), new GeometryType());
    roundTrip(new VariantType().setSpecification_version((byte) 1), new VariantType());
    roundTrip(stats, new GeospatialStatistics());
  }

  /**
   * The same protocol writes and reads, so the bytes are decoded the way they were encoded;
   * deserialize fills readBack in place, so the caller must pass a new, empty instance.
   */
  private static <T extends TBase<?, ?>> void roundTrip(T struct, T readBack) throws TException {
    byte[] bytes = new TSerializer(new TCompactProtocol.Factory()).serialize(struct);
    new TDeserializer(new TCompactProtocol.Factory()).deserialize(readBack, bytes);
    System.out.println(struct + " -> " + bytes.length + " bytes -> " + readBack + ", equal: " + struct.equals(readBack));
  }
}
