/*
 * Checks that the format structs survive a Thrift round trip and that reading refuses incomplete
 * input. One test sends each struct through both the compact and the tuple protocol into a new
 * empty instance and expects equality. The other hand-encodes a BoundingBox without its fourth
 * field and expects the read to fail naming it.
 */
package org.apache.parquet.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TBase;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TDeserializer;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TSerializer;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TCompactProtocol;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TField;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocolException;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocolFactory;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TStruct;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TTupleProtocol;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.transport.TMemoryBuffer;
import org.junit.jupiter.api.Test;

class FormatRoundTripTest {

  /**
   * Returns the filled target so the call can sit inside assertEquals; one factory both serializes
   * and deserializes.
   */
  private static <T extends TBase<?, ?>> T roundTrip(TProtocolFactory factory, T struct, T into) throws Exception {
    new TDeserializer(factory).deserialize(into, new TSerializer(factory).serialize(struct));
    return into;
  }

  @Test
  void eachStructReadsBackEqualThroughStandardAndTupleSchemes() throws Exception {
    GeospatialStatistics stats = new GeospatialStatistics()
        .setBbox(new BoundingBox(-1.5, 2.5, -3.25, 4.0)).setGeospatial_types(List.of(1, 3, 1003));
    // TTupleProtocol writes set optional fields as a bitset and omits field headers, so it decodes
    // only into the same struct type; both schemes must hold.
    for (TProtocolFactory factory : List.of(new TCompactProtocol.Factory(), new TTupleProtocol.Factory())) {
      assertEquals(stats, roundTrip(factory, stats, new GeospatialStatistics()));
      assertEquals(new GeospatialStatistics(), roundTrip(factory, new GeospatialStatistics(), new GeospatialStatistics()));
      GeometryType geometry = new GeometryType().setCrs("OGC:CRS84");
      assertEquals(geometry, roundTrip(factory, geometry, new GeometryType()));
      VariantType variant = new VariantType().setSpecification_version((byte) 1);
      assertEquals(variant, roundTrip(factory, variant, new VariantType()));
    }
  }

  @Test
  void boundingBoxMissingARequiredFieldIsRefused() throws Exception {
    TMemoryBuffer buffer = new TMemoryBuffer(64);
    TCompactProtocol out = new TCompactProtocol(buffer);
    out.writeStructBegin(new TStruct("BoundingBox"));
    // Writes ids 1, 2 and 3 as doubles equal to their ids (1.0, 2.0, 3.0); the compact protocol
    // encodes id and type but not the field name.
    for (short id = 1; id <= 3; id++) {
      out.writeFieldBegin(new TField("", TType.DOUBLE, id));
      out.writeDouble(id);
      out.writeFieldEnd();
    }
    out.writeFieldStop();
    out.writeStructEnd();
    // Reads the same memory buffer the writer filled; after the stop field, field id 4 is still
    // unset, so the read throws.
    TProtocolException e = assertThrows(TProtocolException.class, () -> new BoundingBox().read(new TCompactProtocol(buffer)));
    assertTrue(e.getMessage().contains("'ymax'"), e.getMessage());
  }
}
