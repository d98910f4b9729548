/*
 * Turns one column value into bytes for a theta sketch. toByteBuffer picks a conversion by the
 * column's type id and checks the Java class of the value. It hands numbers and temporal values to
 * Iceberg's Conversions and wraps strings, UUIDs and binary values directly. newSketch builds a
 * sketch for a given lgK, and update hashes one buffer into it, skipping null, so a null value
 * never counts as distinct.
 */
package org.apache.iceberg.connect.data;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.UUID;

import org.apache.datasketches.theta.UpdateSketch;
import org.apache.iceberg.types.Conversions;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.apache.iceberg.util.DateTimeUtil;
import org.apache.iceberg.util.UUIDUtil;

/**
 * Converts the values of a sketched column into the byte buffers of Iceberg's single-value
 * serialization, so that they can be hashed into theta sketches.
 */
public class SketchValues {

  private SketchValues() {}

  /**
   * Returns the single-value byte buffer of the value of a type, or null when the value is null.
   *
   * @throws IllegalArgumentException when the type is not supported or the value does not match its
   *     type
   */
  public static ByteBuffer toByteBuffer(Type.PrimitiveType type, Object value) {
    // Nulls stop here, so the helpers below never see null and unexpected can always read the
    // value's class.
    if (value == null) {
      return null;
    }

    switch (type.typeId()) {
      // Numeric cases need the matching boxed class: an Integer passed for a LONG column throws
      // instead of widening.
      case BOOLEAN:
        return Conversions.toByteBuffer(type, cast(type, value, Boolean.class));
      case INTEGER:
        return Conversions.toByteBuffer(type, cast(type, value, Integer.class));
      case LONG:
        return Conversions.toByteBuffer(type, cast(type, value, Long.class));
      case FLOAT:
        return Conversions.toByteBuffer(type, cast(type, value, Float.class));
      case DOUBLE:
        return Conversions.toByteBuffer(type, cast(type, value, Double.class));
      case DECIMAL:
        return Conversions.toByteBuffer(type, cast(type, value, BigDecimal.class));
      // Dates and times take either a java.time value, converted to days since epoch or
      // microseconds since midnight, or the already converted Integer or Long.
      case DATE:
        return Conversions.toByteBuffer(type, days(type, value));
      case TIME:
        return Conversions.toByteBuffer(type, time(type, value));
      case TIMESTAMP:
        return Conversions.toByteBuffer(type, timestamp(type, value, false));
      case TIMESTAMP_NANO:
        return Conversions.toByteBuffer(type, timestamp(type, value, true));
      case STRING:
        return string(type, value);
      case UUID:
        return uuid(value);
      case FIXED:
      case BINARY:
        return binary(type, value);
      default:
        throw new IllegalArgumentException("Type is not supported for sketches: " + type);
    }
  }

  /** Returns an update sketch with 2^lgK nominal entries. */
  public static UpdateSketch newSketch(int lgK) {
    // lgK is a shift count, so lgK 12 gives 4096 nominal entries.
    return UpdateSketch.builder().setNominalEntries(1 << lgK).build();
  }

  /** Hashes the given value into the sketch: only null values are ignored. */
  public static void update(UpdateSketch sketch, ByteBuffer bytes) {
    if (bytes == null) {
      return;
    }

    // Copies from the buffer's position to its limit through a duplicate, so the caller's buffer
    // keeps its position; a buffer at position 2 with limit 6 hashes 4 bytes.
    byte[] copy = new byte[bytes.remaining()];
    bytes.duplicate().get(copy);
    sketch.update(copy);
  }

  /**
   * Uses isInstance, so subclasses of the expected class pass, and any other class gets the error
   * from unexpected.
   */
  private static <T> T cast(Type type, Object value, Class<T> expected) {
    if (!expected.isInstance(value)) {
      throw unexpected(type, value);
    }

    return expected.cast(value);
  }

  private static IllegalArgumentException unexpected(Type type, Object value) {
    return new IllegalArgumentException(
        String.format(
            "Unexpected value class %s for type %s", value.getClass().getName(), type));
  }

  private static Integer days(Type type, Object value) {
    if (value instanceof LocalDate) {
      return DateTimeUtil.daysFromDate((LocalDate) value);
    }

    return cast(type, value, Integer.class);
  }

  private static Long time(Type type, Object value) {
    if (value instanceof LocalTime) {
      return DateTimeUtil.microsFromTime((LocalTime) value);
    }

    return cast(type, value, Long.class);
  }

  private static Long timestamp(Type type, Object value, boolean nanos) {
    // The UTC adjustment decides which java.time class is accepted: LocalDateTime only without it,
    // OffsetDateTime only with it; a Long is taken as is, already in the type's unit.
    boolean adjustToUtc =
        nanos
            ? ((Types.TimestampNanoType) type).shouldAdjustToUTC()
            : ((Types.TimestampType) type).shouldAdjustToUTC();
    if (value instanceof Long) {
      return (Long) value;
    } else if (!adjustToUtc && value instanceof LocalDateTime) {
      LocalDateTime localDateTime = (LocalDateTime) value;
      return nanos
          ? DateTimeUtil.nanosFromTimestamp(localDateTime)
          : DateTimeUtil.microsFromTimestamp(localDateTime);
    } else if (adjustToUtc && value instanceof OffsetDateTime) {
      OffsetDateTime offsetDateTime = (OffsetDateTime) value;
      return nanos
          ? DateTimeUtil.nanosFromTimestamptz(offsetDateTime)
          : DateTimeUtil.microsFromTimestamptz(offsetDateTime);
    }

    throw unexpected(type, value);
  }

  private static ByteBuffer string(Type type, Object value) {
    // Any CharSequence is accepted and encoded as UTF-8.
    String string = cast(type, value, CharSequence.class).toString();
    return ByteBuffer.wrap(string.getBytes(StandardCharsets.UTF_8));
  }

  private static ByteBuffer uuid(Object value) {
    if (value instanceof UUID) {
      return UUIDUtil.convertToByteBuffer((UUID) value);
    } else if (value instanceof byte[] && ((byte[]) value).length == UUID_LENGTH) {
      return ByteBuffer.wrap((byte[]) value);
    }

    throw unexpected(Types.UUIDType.get(), value);
  }

  private static ByteBuffer binary(Type type, Object value) {
    // A ByteBuffer is returned as is, not copied, so update later reads it from its current
    // position; a byte array is wrapped around the same array.
    if (value instanceof ByteBuffer) {
      return (ByteBuffer) value;
    } else if (value instanceof byte[]) {
      return ByteBuffer.wrap((byte[]) value);
    }

    throw unexpected(type, value);
  }

  private static final int UUID_LENGTH = 16;
}
