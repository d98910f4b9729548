/*
 * Holds four required doubles, the minimum and maximum x and y, as a Thrift struct and reads or
 * writes it on any Thrift protocol. A double can't be null, so a one-byte bitfield records which
 * fields were assigned: setters and readers set a bit, while unset methods and clear() drop it.
 * read and write hand off to scheme(), which picks either a standard scheme that tags each field
 * with its id and type or a tuple scheme that writes the bare values in order. Only the standard
 * reader checks that all four fields arrived. Java serialization goes through the compact
 * protocol, and the _Fields enum and metaDataMap give id, name and type lookup.
 */
package org.apache.parquet.format;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.EncodingUtils;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TBase;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TBaseHelper;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TFieldIdEnum;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TFieldRequirementType;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TField;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocolException;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocolUtil;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TStruct;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TTupleProtocol;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.IScheme;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.SchemeFactory;

/**
 * Bounding box of the geometries in a column chunk: the x and y minimum and maximum, all required.
 */
@SuppressWarnings({"cast", "rawtypes", "serial", "unchecked", "unused"})
public class BoundingBox implements TBase<BoundingBox, BoundingBox._Fields>, java.io.Serializable, Cloneable, Comparable<BoundingBox> {
  // Names the struct in writeStructBegin.
  private static final TStruct STRUCT_DESC = new TStruct("BoundingBox");

  // Name, wire type and id the standard scheme writes before each value; ids 1 to 4 must agree
  // with _Fields and with the reader's switch cases.
  private static final TField XMIN_FIELD_DESC = new TField("xmin", TType.DOUBLE, (short)1);
  private static final TField XMAX_FIELD_DESC = new TField("xmax", TType.DOUBLE, (short)2);
  private static final TField YMIN_FIELD_DESC = new TField("ymin", TType.DOUBLE, (short)3);
  private static final TField YMAX_FIELD_DESC = new TField("ymax", TType.DOUBLE, (short)4);

  // One factory per scheme; scheme() asks the chosen one for a new scheme object on each read or
  // write.
  private static final SchemeFactory STANDARD_SCHEME_FACTORY = new BoundingBoxStandardSchemeFactory();
  private static final SchemeFactory TUPLE_SCHEME_FACTORY = new BoundingBoxTupleSchemeFactory();

  // Public and primitive, so assigning a field directly changes its value without touching the
  // presence bit; the setters do both.
  public double xmin; // required
  public double xmax; // required
  public double ymin; // required
  public double ymax; // required

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant pairs the wire id with the field name; findByThriftId and the byName map
     * resolve them in each direction.
     */
    XMIN((short)1, "xmin"),
    XMAX((short)2, "xmax"),
    YMIN((short)3, "ymin"),
    YMAX((short)4, "ymax");

    /**
     * Filled once in the static block below from every constant, keyed by field name.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
    public static _Fields findByThriftId(int fieldId) {
      // Ids outside 1 to 4, such as those of fields this class doesn't know, give null so callers
      // can skip them.
      switch(fieldId) {
        case 1: // XMIN
          return XMIN;
        case 2: // XMAX
          return XMAX;
        case 3: // YMIN
          return YMIN;
        case 4: // YMAX
          return YMAX;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // Example: id 5 has no constant, so this throws "Field 5 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
    public static _Fields findByName(String name) {
      // Exact, case-sensitive match on the name, such as "xmin"; anything else gives null.
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments: a primitive double cannot be null, so one bit per field records presence.
  private static final int __XMIN_ISSET_ID = 0;
  // Bit positions within __isset_bitfield, one per field in declaration order.
  private static final int __XMAX_ISSET_ID = 1;
  private static final int __YMIN_ISSET_ID = 2;
  private static final int __YMAX_ISSET_ID = 3;
  // Starts at 0 with every field unset; after setXmin and setYmin it holds bits 0 and 2, value 5.
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps entries in _Fields order; the map is made unmodifiable and registered under
    // BoundingBox.class so the field metadata can be found by class.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.XMIN, new FieldMetaData("xmin", TFieldRequirementType.REQUIRED, new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.XMAX, new FieldMetaData("xmax", TFieldRequirementType.REQUIRED, new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.YMIN, new FieldMetaData("ymin", TFieldRequirementType.REQUIRED, new FieldValueMetaData(TType.DOUBLE)));
    tmpMap.put(_Fields.YMAX, new FieldMetaData("ymax", TFieldRequirementType.REQUIRED, new FieldValueMetaData(TType.DOUBLE)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(BoundingBox.class, metaDataMap);
  }

  // Leaves every field 0.0 and every presence bit clear.
  public BoundingBox() {
  }

  public BoundingBox(
    double xmin,
    double xmax,
    double ymin,
    double ymax)
  {
    // Sets each value together with its bit, so the bitfield ends at 15, all four bits set.
    this();
    this.xmin = xmin;
    setXminIsSet(true);
    this.xmax = xmax;
    setXmaxIsSet(true);
    this.ymin = ymin;
    setYminIsSet(true);
    this.ymax = ymax;
    setYmaxIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public BoundingBox(BoundingBox other) {
    // The bitfield is copied whole, and all fields are primitives, so copying the values makes an
    // independent copy.
    __isset_bitfield = other.__isset_bitfield;
    this.xmin = other.xmin;
    this.xmax = other.xmax;
    this.ymin = other.ymin;
    this.ymax = other.ymax;
  }

  public BoundingBox deepCopy() {
    return new BoundingBox(this);
  }

  @Override
  public void clear() {
    // Each field goes back to unset with value 0.0, matching a new BoundingBox().
    setXminIsSet(false);
    this.xmin = 0.0;
    setXmaxIsSet(false);
    this.xmax = 0.0;
    setYminIsSet(false);
    this.ymin = 0.0;
    setYmaxIsSet(false);
    this.ymax = 0.0;
  }

  public double getXmin() {
    return this.xmin;
  }

  // Returns this so setters can chain, e.g. new BoundingBox().setXmin(0).setXmax(1).
  public BoundingBox setXmin(double xmin) {
    this.xmin = xmin;
    setXminIsSet(true);
    return this;
  }

  // Clears only the presence bit; xmin keeps its value, and getXmin still returns it.
  public void unsetXmin() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __XMIN_ISSET_ID);
  }

  /** Returns true if field xmin is set (has been assigned a value) and false otherwise */
  public boolean isSetXmin() {
    // Reports the bit alone: a field set to 0.0 by a setter and one never assigned hold the same
    // value and differ only here.
    return EncodingUtils.testBit(__isset_bitfield, __XMIN_ISSET_ID);
  }

  // setBit sets or clears bit __XMIN_ISSET_ID according to value and keeps the other three bits
  // unchanged.
  public void setXminIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __XMIN_ISSET_ID, value);
  }

  public double getXmax() {
    return this.xmax;
  }

  public BoundingBox setXmax(double xmax) {
    this.xmax = xmax;
    setXmaxIsSet(true);
    return this;
  }

  public void unsetXmax() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __XMAX_ISSET_ID);
  }

  /** Returns true if field xmax is set (has been assigned a value) and false otherwise */
  public boolean isSetXmax() {
    return EncodingUtils.testBit(__isset_bitfield, __XMAX_ISSET_ID);
  }

  public void setXmaxIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __XMAX_ISSET_ID, value);
  }

  public double getYmin() {
    return this.ymin;
  }

  public BoundingBox setYmin(double ymin) {
    this.ymin = ymin;
    setYminIsSet(true);
    return this;
  }

  public void unsetYmin() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __YMIN_ISSET_ID);
  }

  /** Returns true if field ymin is set (has been assigned a value) and false otherwise */
  public boolean isSetYmin() {
    return EncodingUtils.testBit(__isset_bitfield, __YMIN_ISSET_ID);
  }

  public void setYminIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __YMIN_ISSET_ID, value);
  }

  public double getYmax() {
    return this.ymax;
  }

  public BoundingBox setYmax(double ymax) {
    this.ymax = ymax;
    setYmaxIsSet(true);
    return this;
  }

  public void unsetYmax() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __YMAX_ISSET_ID);
  }

  /** Returns true if field ymax is set (has been assigned a value) and false otherwise */
  public boolean isSetYmax() {
    return EncodingUtils.testBit(__isset_bitfield, __YMAX_ISSET_ID);
  }

  public void setYmaxIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __YMAX_ISSET_ID, value);
  }

  // Generic setter keyed by _Fields: null unsets the field and leaves its old value, and anything
  // else must be a Double, which is unboxed into the field and marks it set.
  public void setFieldValue(_Fields field, @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable Object value) {
    switch (field) {
    case XMIN:
      if (value == null) {
        unsetXmin();
      } else {
        // A value of another type, such as an Integer, fails here with ClassCastException.
        setXmin((Double)value);
      }
      break;

    case XMAX:
      if (value == null) {
        unsetXmax();
      } else {
        setXmax((Double)value);
      }
      break;

    case YMIN:
      if (value == null) {
        unsetYmin();
      } else {
        setYmin((Double)value);
      }
      break;

    case YMAX:
      if (value == null) {
        unsetYmax();
      } else {
        setYmax((Double)value);
      }
      break;

    }
  }

  // Returns the value boxed as a Double, whether or not the field is set.
  @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case XMIN:
      return getXmin();

    case XMAX:
      return getXmax();

    case YMIN:
      return getYmin();

    case YMAX:
      return getYmax();

    }
    // Reached only if a _Fields constant has no case above; a null field fails earlier, in the
    // switch, with NullPointerException.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Unlike getFieldValue, a null field is refused with IllegalArgumentException before the
    // switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case XMIN:
      return isSetXmin();
    case XMAX:
      return isSetXmax();
    case YMIN:
      return isSetYmin();
    case YMAX:
      return isSetYmax();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Anything other than a BoundingBox, null included, is unequal; a BoundingBox goes to the
    // typed overload.
    if (that instanceof BoundingBox)
      return this.equals((BoundingBox)that);
    return false;
  }

  public boolean equals(BoundingBox that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    // Required fields are always compared by value, whatever their presence bits say.
    if (this.xmin != that.xmin)
      return false;
    if (this.xmax != that.xmax)
      return false;
    if (this.ymin != that.ymin)
      return false;
    if (this.ymax != that.ymax)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds each value's hash into a running total, multiplying by 8191 before each addition, in
    // field order; presence bits are left out, as in equals.
    int hashCode = 1;

    hashCode = hashCode * 8191 + TBaseHelper.hashCode(xmin);
    hashCode = hashCode * 8191 + TBaseHelper.hashCode(xmax);
    hashCode = hashCode * 8191 + TBaseHelper.hashCode(ymin);
    hashCode = hashCode * 8191 + TBaseHelper.hashCode(ymax);

    return hashCode;
  }

  @Override
  public int compareTo(BoundingBox other) {
    // Objects of a different class are ordered by class name.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Fields are compared in the order xmin, xmax, ymin, ymax: for each, an unset field sorts
    // before a set one, and values are compared only when both are set. Example: a box with xmin
    // unset sorts before one with xmin set, whatever the values.
    lastComparison = Boolean.compare(isSetXmin(), other.isSetXmin());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetXmin()) {
      lastComparison = TBaseHelper.compareTo(this.xmin, other.xmin);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.compare(isSetXmax(), other.isSetXmax());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetXmax()) {
      lastComparison = TBaseHelper.compareTo(this.xmax, other.xmax);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.compare(isSetYmin(), other.isSetYmin());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetYmin()) {
      lastComparison = TBaseHelper.compareTo(this.ymin, other.ymin);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.compare(isSetYmax(), other.isSetYmax());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetYmax()) {
      lastComparison = TBaseHelper.compareTo(this.ymax, other.ymax);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
  public _Fields fieldForId(int fieldId) {
    // Same lookup as _Fields.findByThriftId, so any id outside 1 to 4 gives null.
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    // Reads fields into this instance, replacing values and setting their bits; scheme() picks the
    // format from the protocol.
    scheme(iprot).read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public String toString() {
    // All four fields are always printed, set or not, e.g. "BoundingBox(xmin:0.0, xmax:1.0,
    // ymin:0.0, ymax:1.0)".
    StringBuilder sb = new StringBuilder("BoundingBox(");
    boolean first = true;

    sb.append("xmin:");
    sb.append(this.xmin);
    first = false;
    if (!first) sb.append(", ");
    sb.append("xmax:");
    sb.append(this.xmax);
    first = false;
    if (!first) sb.append(", ");
    sb.append("ymin:");
    sb.append(this.ymin);
    first = false;
    if (!first) sb.append(", ");
    sb.append("ymax:");
    sb.append(this.ymax);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  // Nothing is checked here at runtime; presence of the four fields is enforced by the standard
  // scheme's read instead.
  public void validate() throws TException {
    // check for required fields
    // alas, we cannot check 'xmin' because it's a primitive and you chose the non-beans generator.
    // alas, we cannot check 'xmax' because it's a primitive and you chose the non-beans generator.
    // alas, we cannot check 'ymin' because it's a primitive and you chose the non-beans generator.
    // alas, we cannot check 'ymax' because it's a primitive and you chose the non-beans generator.
    // check for sub-struct validity
  }

  // Java serialization writes the compact Thrift form to the stream, and a TException becomes an
  // IOException as writeObject's signature requires.
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TCompactProtocol(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  // Reads the compact form back through the standard scheme, which then requires all four fields.
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bitfield = 0;
      read(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TCompactProtocol(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class BoundingBoxStandardSchemeFactory implements SchemeFactory {
    public BoundingBoxStandardScheme getScheme() {
      return new BoundingBoxStandardScheme();
    }
  }

  private static class BoundingBoxStandardScheme extends org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.StandardScheme<BoundingBox> {

    /**
     * Reads tagged fields until the STOP marker. A known id with the wrong wire type, or an
     * unknown id, is skipped, so extra fields from another writer don't stop the read; if an id
     * repeats, the last value read wins.
     */
    public void read(TProtocol iprot, BoundingBox struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // XMIN
            if (schemeField.type == TType.DOUBLE) {
              struct.xmin = iprot.readDouble();
              struct.setXminIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // XMAX
            if (schemeField.type == TType.DOUBLE) {
              struct.xmax = iprot.readDouble();
              struct.setXmaxIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // YMIN
            if (schemeField.type == TType.DOUBLE) {
              struct.ymin = iprot.readDouble();
              struct.setYminIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // YMAX
            if (schemeField.type == TType.DOUBLE) {
              struct.ymax = iprot.readDouble();
              struct.setYmaxIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      // Presence checks run in field order, so a stream carrying only xmin, xmax and ymin fails on
      // 'ymax', while one missing xmin fails on 'xmin' first.
      iprot.readStructEnd();

      // check for required fields of primitive type, which can't be checked in the validate method
      if (!struct.isSetXmin()) {
        throw new TProtocolException("Required field 'xmin' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetXmax()) {
        throw new TProtocolException("Required field 'xmax' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetYmin()) {
        throw new TProtocolException("Required field 'ymin' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetYmax()) {
        throw new TProtocolException("Required field 'ymax' was not found in serialized data! Struct: " + toString());
      }
      struct.validate();
    }

    public void write(TProtocol oprot, BoundingBox struct) throws TException {
      struct.validate();

      // Required fields are always written, set or not.
      oprot.writeStructBegin(STRUCT_DESC);
      // Fields go out in id order 1 to 4, each framed by its descriptor so a reader can match them
      // by id.
      oprot.writeFieldBegin(XMIN_FIELD_DESC);
      oprot.writeDouble(struct.xmin);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(XMAX_FIELD_DESC);
      oprot.writeDouble(struct.xmax);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(YMIN_FIELD_DESC);
      oprot.writeDouble(struct.ymin);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(YMAX_FIELD_DESC);
      oprot.writeDouble(struct.ymax);
      oprot.writeFieldEnd();
      // The STOP field ends the struct; the reader's loop breaks on it.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class BoundingBoxTupleSchemeFactory implements SchemeFactory {
    public BoundingBoxTupleScheme getScheme() {
      return new BoundingBoxTupleScheme();
    }
  }

  private static class BoundingBoxTupleScheme extends org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.TupleScheme<BoundingBox> {

    @Override
    public void write(TProtocol prot, BoundingBox struct) throws TException {
      // scheme() picks this scheme for any protocol that doesn't report StandardScheme; the cast
      // then expects a TTupleProtocol.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // No optional fields, so no presence mask: the four values follow in field order.
      oprot.writeDouble(struct.xmin);
      oprot.writeDouble(struct.xmax);
      oprot.writeDouble(struct.ymin);
      oprot.writeDouble(struct.ymax);
    }

    @Override
    public void read(TProtocol prot, BoundingBox struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the four values in the order they are written, with no ids, so writer and reader
      // must agree on field order; each read marks its field set.
      struct.xmin = iprot.readDouble();
      struct.setXminIsSet(true);
      struct.xmax = iprot.readDouble();
      struct.setXmaxIsSet(true);
      struct.ymin = iprot.readDouble();
      struct.setYminIsSet(true);
      struct.ymax = iprot.readDouble();
      struct.setYmaxIsSet(true);
    }
  }

  // Chooses the standard factory when the protocol reports StandardScheme, otherwise the tuple
  // factory, and returns a new scheme from it.
  private static <S extends IScheme> S scheme(TProtocol proto) {
    return (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
