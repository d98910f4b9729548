/*
 * Holds optional geospatial statistics, a nested BoundingBox and a list of 32-bit integer type
 * codes, and converts them to and from a Thrift protocol. read and write pick a layout through
 * scheme(): the standard scheme tags each field with its id and ends with a stop marker, while the
 * tuple scheme writes a two-bit presence mask and then only the present values. A field counts as
 * set exactly when its reference is non-null, so every isSet, unset and setIsSet method just
 * checks or clears that reference. Standard reads and writes both call validate, which defers to
 * the bounding box's own check. Java serialization goes through the same read and write using a
 * compact protocol.
 */
package org.apache.parquet.format;

import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.SchemeFactory;

public class GeospatialStatistics implements org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TBase<GeospatialStatistics, GeospatialStatistics._Fields>, java.io.Serializable, Cloneable, Comparable<GeospatialStatistics> {
  private static final org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TStruct("GeospatialStatistics");

  /**
   * Field ids 1 and 2 here must agree with the ids in _Fields and with the cases in the standard
   * reader's switch, or encoded data would be routed to the wrong field.
   */
  private static final org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TField BBOX_FIELD_DESC = new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TField("bbox", org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.STRUCT, (short)1);
  private static final org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TField GEOSPATIAL_TYPES_FIELD_DESC = new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TField("geospatial_types", org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.LIST, (short)2);

  /**
   * Both factories are shared statics; scheme() asks one of them for a fresh scheme object on each
   * read or write.
   */
  private static final org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.SchemeFactory STANDARD_SCHEME_FACTORY = new GeospatialStatisticsStandardSchemeFactory();
  private static final org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.SchemeFactory TUPLE_SCHEME_FACTORY = new GeospatialStatisticsTupleSchemeFactory();

  /**
   * Neither field has a separate presence flag: null means unset, so assigning null through a
   * setter unsets the field.
   */
  public @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable BoundingBox bbox; // optional
  public @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable java.util.List<java.lang.Integer> geospatial_types; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TFieldIdEnum {
    /**
     * The short is the wire id used by the protocol; the string is the key stored in byName and
     * the name used in metaDataMap.
     */
    BBOX((short)1, "bbox"),
    GEOSPATIAL_TYPES((short)2, "geospatial_types");

    /**
     * Filled once in the static block from each constant's field name, so findByName is a single
     * map lookup that returns null for any other name.
     */
    private static final java.util.Map<java.lang.String, _Fields> byName = new java.util.HashMap<java.lang.String, _Fields>();

    static {
      for (_Fields field : java.util.EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
    public static _Fields findByThriftId(int fieldId) {
      // Only ids 1 and 2 map to constants; every other id gives null, which callers must handle.
      switch(fieldId) {
        case 1: // BBOX
          return BBOX;
        case 2: // GEOSPATIAL_TYPES
          return GEOSPATIAL_TYPES;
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
      // Example: findByThriftIdOrThrow(3) finds no constant and throws with the message "Field 3
      // doesn't exist!".
      if (fields == null) throw new java.lang.IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
    public static _Fields findByName(java.lang.String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final java.lang.String _fieldName;

    _Fields(short thriftId, java.lang.String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    @Override
    public short getThriftFieldId() {
      return _thriftId;
    }

    @Override
    public java.lang.String getFieldName() {
      return _fieldName;
    }
  }

  private static final _Fields optionals[] = {_Fields.BBOX,_Fields.GEOSPATIAL_TYPES};
  /**
   * Built as an EnumMap keyed by _Fields, wrapped as unmodifiable, and registered with
   * FieldMetaData under this class so the field descriptions can be looked up by class.
   */
  public static final java.util.Map<_Fields, org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    java.util.Map<_Fields, org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData> tmpMap = new java.util.EnumMap<_Fields, org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    // bbox is described as an optional nested BoundingBox struct, and geospatial_types as an
    // optional list whose elements are I32 values.
    tmpMap.put(_Fields.BBOX, new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData("bbox", org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.StructMetaData(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.STRUCT, BoundingBox.class)));
    tmpMap.put(_Fields.GEOSPATIAL_TYPES, new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData("geospatial_types", org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.ListMetaData(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.LIST, 
            new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldValueMetaData(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.I32))));
    metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
    org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(GeospatialStatistics.class, metaDataMap);
  }

  public GeospatialStatistics() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public GeospatialStatistics(GeospatialStatistics other) {
    // The bounding box is copied through BoundingBox's copy constructor, and the list is copied
    // into a new ArrayList; Integer elements are immutable, so the two lists can change
    // independently. A null argument throws NullPointerException.
    if (other.isSetBbox()) {
      this.bbox = new BoundingBox(other.bbox);
    }
    if (other.isSetGeospatial_types()) {
      java.util.List<java.lang.Integer> __this__geospatial_types = new java.util.ArrayList<java.lang.Integer>(other.geospatial_types);
      this.geospatial_types = __this__geospatial_types;
    }
  }

  @Override
  public GeospatialStatistics deepCopy() {
    return new GeospatialStatistics(this);
  }

  @Override
  public void clear() {
    // Clearing both references puts the struct back in the state left by the no-argument
    // constructor.
    this.bbox = null;
    this.geospatial_types = null;
  }

  public @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable BoundingBox getBbox() {
    return this.bbox;
  }

  /**
   * Stores the given reference without copying it and returns this so setters can be chained.
   */
  public GeospatialStatistics setBbox(@org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable BoundingBox bbox) {
    this.bbox = bbox;
    return this;
  }

  public void unsetBbox() {
    this.bbox = null;
  }

  /** Returns true if field bbox is set (has been assigned a value) and false otherwise */
  public boolean isSetBbox() {
    return this.bbox != null;
  }

  /**
   * Passing true does nothing, because being set already means being non-null; only false clears
   * the field.
   */
  public void setBboxIsSet(boolean value) {
    if (!value) {
      this.bbox = null;
    }
  }

  public int getGeospatial_typesSize() {
    // An unset list reports size zero, but an empty non-null list still counts as set.
    return (this.geospatial_types == null) ? 0 : this.geospatial_types.size();
  }

  public @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable java.util.Iterator<java.lang.Integer> getGeospatial_typesIterator() {
    // Returns null rather than an empty iterator when the list is unset.
    return (this.geospatial_types == null) ? null : this.geospatial_types.iterator();
  }

  public void addToGeospatial_types(int elem) {
    // The list is created on the first add, so adding to an unset struct makes the field set.
    // Example: on a new object, addToGeospatial_types(5) gives [5] and isSetGeospatial_types()
    // becomes true.
    if (this.geospatial_types == null) {
      this.geospatial_types = new java.util.ArrayList<java.lang.Integer>();
    }
    this.geospatial_types.add(elem);
  }

  public @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable java.util.List<java.lang.Integer> getGeospatial_types() {
    return this.geospatial_types;
  }

  /**
   * The caller's list is kept by reference, so later changes to it show up in this struct.
   */
  public GeospatialStatistics setGeospatial_types(@org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable java.util.List<java.lang.Integer> geospatial_types) {
    this.geospatial_types = geospatial_types;
    return this;
  }

  public void unsetGeospatial_types() {
    this.geospatial_types = null;
  }

  /** Returns true if field geospatial_types is set (has been assigned a value) and false otherwise */
  public boolean isSetGeospatial_types() {
    return this.geospatial_types != null;
  }

  public void setGeospatial_typesIsSet(boolean value) {
    if (!value) {
      this.geospatial_types = null;
    }
  }

  @Override
  public void setFieldValue(_Fields field, @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable java.lang.Object value) {
    // A null value unsets the field; any other value is cast to the field's type, so a
    // non-BoundingBox value for BBOX throws ClassCastException.
    switch (field) {
    case BBOX:
      if (value == null) {
        unsetBbox();
      } else {
        setBbox((BoundingBox)value);
      }
      break;

    case GEOSPATIAL_TYPES:
      if (value == null) {
        unsetGeospatial_types();
      } else {
        setGeospatial_types((java.util.List<java.lang.Integer>)value);
      }
      break;

    }
  }

  @Override
  @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
  public java.lang.Object getFieldValue(_Fields field) {
    // Returns the field reference itself, or null when the field is unset; a null field argument
    // makes the switch throw NullPointerException.
    switch (field) {
    case BBOX:
      return getBbox();

    case GEOSPATIAL_TYPES:
      return getGeospatial_types();

    }
    throw new java.lang.IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  @Override
  public boolean isSet(_Fields field) {
    // Unlike getFieldValue, a null field is rejected here with IllegalArgumentException before the
    // switch runs.
    if (field == null) {
      throw new java.lang.IllegalArgumentException();
    }

    switch (field) {
    case BBOX:
      return isSetBbox();
    case GEOSPATIAL_TYPES:
      return isSetGeospatial_types();
    }
    throw new java.lang.IllegalStateException();
  }

  @Override
  public boolean equals(java.lang.Object that) {
    // Any object that is not a GeospatialStatistics, including null, compares unequal.
    if (that instanceof GeospatialStatistics)
      return this.equals((GeospatialStatistics)that);
    return false;
  }

  public boolean equals(GeospatialStatistics that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    // A field that is set on only one side makes the structs unequal, while a field unset on both
    // sides counts as a match.
    boolean this_present_bbox = true && this.isSetBbox();
    boolean that_present_bbox = true && that.isSetBbox();
    if (this_present_bbox || that_present_bbox) {
      if (!(this_present_bbox && that_present_bbox))
        return false;
      if (!this.bbox.equals(that.bbox))
        return false;
    }

    boolean this_present_geospatial_types = true && this.isSetGeospatial_types();
    boolean that_present_geospatial_types = true && that.isSetGeospatial_types();
    if (this_present_geospatial_types || that_present_geospatial_types) {
      if (!(this_present_geospatial_types && that_present_geospatial_types))
        return false;
      // List equality compares elements in order, so [1, 2] and [2, 1] are unequal.
      if (!this.geospatial_types.equals(that.geospatial_types))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Each field adds a presence marker (131071 when set, 524287 when unset) and then its own hash
    // if set, multiplying by 8191 at each step, which keeps the result consistent with equals.
    // Example: with both fields unset, (1*8191+524287)*8191 wraps to 66560002 in int arithmetic,
    // and adding 524287 gives 67084289.
    int hashCode = 1;

    hashCode = hashCode * 8191 + ((isSetBbox()) ? 131071 : 524287);
    if (isSetBbox())
      hashCode = hashCode * 8191 + bbox.hashCode();

    hashCode = hashCode * 8191 + ((isSetGeospatial_types()) ? 131071 : 524287);
    if (isSetGeospatial_types())
      hashCode = hashCode * 8191 + geospatial_types.hashCode();

    return hashCode;
  }

  @Override
  public int compareTo(GeospatialStatistics other) {
    // Objects of different runtime classes are ordered by class name. Otherwise fields are
    // compared in id order, first by presence (unset sorts before set, since
    // Boolean.compare(false, true) is negative) and then by value, and the first difference
    // decides the result.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = java.lang.Boolean.compare(isSetBbox(), other.isSetBbox());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBbox()) {
      lastComparison = org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TBaseHelper.compareTo(this.bbox, other.bbox);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = java.lang.Boolean.compare(isSetGeospatial_types(), other.isSetGeospatial_types());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGeospatial_types()) {
      lastComparison = org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TBaseHelper.compareTo(this.geospatial_types, other.geospatial_types);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
  public _Fields fieldForId(int fieldId) {
    // Delegates to _Fields.findByThriftId, so any id other than 1 or 2 gives null.
    return _Fields.findByThriftId(fieldId);
  }

  @Override
  public void read(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol iprot) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
    // Fills this object in place and does not clear fields missing from the input, so reading into
    // a used object can keep its old values.
    scheme(iprot).read(iprot, this);
  }

  @Override
  public void write(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol oprot) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
    // Uses the same scheme choice as read, so data must be read back with a protocol that picks
    // the same scheme.
    scheme(oprot).write(oprot, this);
  }

  @Override
  public java.lang.String toString() {
    // Only fields that are set are printed, separated by ", "; with nothing set the result is
    // "GeospatialStatistics()".
    java.lang.StringBuilder sb = new java.lang.StringBuilder("GeospatialStatistics(");
    boolean first = true;

    if (isSetBbox()) {
      sb.append("bbox:");
      if (this.bbox == null) {
        sb.append("null");
      } else {
        sb.append(this.bbox);
      }
      first = false;
    }
    if (isSetGeospatial_types()) {
      if (!first) sb.append(", ");
      sb.append("geospatial_types:");
      if (this.geospatial_types == null) {
        sb.append("null");
      } else {
        sb.append(this.geospatial_types);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Only the nested bounding box is checked; the type-code list has no rules here.
   */
  public void validate() throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
    // check for sub-struct validity
    if (bbox != null) {
      bbox.validate();
    }
  }

  /**
   * Writes the compact Thrift encoding directly into the object stream and wraps any TException in
   * an IOException.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TCompactProtocol(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Mirrors writeObject: the fields start out null during deserialization and are filled by read
   * from the compact encoding.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
    try {
      read(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TCompactProtocol(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class GeospatialStatisticsStandardSchemeFactory implements SchemeFactory {
    @Override
    public GeospatialStatisticsStandardScheme getScheme() {
      return new GeospatialStatisticsStandardScheme();
    }
  }

  /**
   * Field-tagged layout: each present field is written with its id and wire type, and the struct
   * ends with a stop marker.
   */
  private static class GeospatialStatisticsStandardScheme extends org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.StandardScheme<GeospatialStatistics> {

    @Override
    public void read(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol iprot, GeospatialStatistics struct) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
      // Reads fields until the stop marker and dispatches on the field id. A known id with an
      // unexpected wire type is skipped, and so is any unknown id, so input with extra fields can
      // still be read.
      org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // BBOX
            if (schemeField.type == org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.STRUCT) {
              // A fresh BoundingBox is read in place; the following setBboxIsSet(true) changes
              // nothing, because a non-null bbox already counts as set.
              struct.bbox = new BoundingBox();
              struct.bbox.read(iprot);
              struct.setBboxIsSet(true);
            } else { 
              org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // GEOSPATIAL_TYPES
            if (schemeField.type == org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.LIST) {
              {
                org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TList _list12 = iprot.readListBegin();
                // The list is sized from the declared element count, and exactly that many I32
                // values are read.
                struct.geospatial_types = new java.util.ArrayList<java.lang.Integer>(_list12.size);
                int _elem13;
                for (int _i14 = 0; _i14 < _list12.size; ++_i14)
                {
                  _elem13 = iprot.readI32();
                  struct.geospatial_types.add(_elem13);
                }
                iprot.readListEnd();
              }
              struct.setGeospatial_typesIsSet(true);
            } else { 
              org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Validation runs only after the whole struct has been consumed, so an invalid bounding box
      // fails the read after the stream has moved past this struct.
      struct.validate();
    }

    @Override
    public void write(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol oprot, GeospatialStatistics struct) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
      // Validation runs before anything is written, so an invalid bounding box leaves the output
      // untouched.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // Unset fields are left out entirely, so a struct with neither field set writes only the
      // struct framing and the stop marker.
      if (struct.bbox != null) {
        if (struct.isSetBbox()) {
          oprot.writeFieldBegin(BBOX_FIELD_DESC);
          struct.bbox.write(oprot);
          oprot.writeFieldEnd();
        }
      }
      if (struct.geospatial_types != null) {
        if (struct.isSetGeospatial_types()) {
          oprot.writeFieldBegin(GEOSPATIAL_TYPES_FIELD_DESC);
          {
            // The list header records element type I32 and the element count, and each value is
            // then unboxed as it is written; a null element would throw NullPointerException
            // during unboxing.
            oprot.writeListBegin(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TList(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.I32, struct.geospatial_types.size()));
            for (int _iter15 : struct.geospatial_types)
            {
              oprot.writeI32(_iter15);
            }
            oprot.writeListEnd();
          }
          oprot.writeFieldEnd();
        }
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class GeospatialStatisticsTupleSchemeFactory implements SchemeFactory {
    @Override
    public GeospatialStatisticsTupleScheme getScheme() {
      return new GeospatialStatisticsTupleScheme();
    }
  }

  /**
   * Compact layout with no field ids or stop marker: both sides must agree on field order and on
   * the meaning of each presence bit.
   */
  private static class GeospatialStatisticsTupleScheme extends org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.TupleScheme<GeospatialStatistics> {

    @Override
    public void write(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol prot, GeospatialStatistics struct) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
      org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TTupleProtocol oprot = (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TTupleProtocol) prot;
      // Bit 0 marks bbox and bit 1 marks geospatial_types. Example: with only the list [7] set,
      // the writer emits a mask with just bit 1, then the count 1 and the value 7.
      java.util.BitSet optionals = new java.util.BitSet();
      if (struct.isSetBbox()) {
        optionals.set(0);
      }
      if (struct.isSetGeospatial_types()) {
        optionals.set(1);
      }
      oprot.writeBitSet(optionals, 2);
      if (struct.isSetBbox()) {
        struct.bbox.write(oprot);
      }
      if (struct.isSetGeospatial_types()) {
        {
          // The list is written as a bare count followed by the values, with no element-type
          // header.
          oprot.writeI32(struct.geospatial_types.size());
          for (int _iter16 : struct.geospatial_types)
          {
            oprot.writeI32(_iter16);
          }
        }
      }
    }

    @Override
    public void read(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol prot, GeospatialStatistics struct) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
      org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TTupleProtocol iprot = (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TTupleProtocol) prot;
      // Reads the two-bit mask written by the tuple writer, then only the flagged fields in the
      // same order; fields that are not flagged keep whatever value the struct already had, and
      // validate is not called.
      java.util.BitSet incoming = iprot.readBitSet(2);
      if (incoming.get(0)) {
        struct.bbox = new BoundingBox();
        struct.bbox.read(iprot);
        struct.setBboxIsSet(true);
      }
      if (incoming.get(1)) {
        {
          // The element type comes from the argument, and only the count is read from the stream,
          // matching the bare count the tuple writer emits.
          org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TList _list17 = iprot.readListBegin(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.I32);
          struct.geospatial_types = new java.util.ArrayList<java.lang.Integer>(_list17.size);
          int _elem18;
          for (int _i19 = 0; _i19 < _list17.size; ++_i19)
          {
            _elem18 = iprot.readI32();
            struct.geospatial_types.add(_elem18);
          }
        }
        struct.setGeospatial_typesIsSet(true);
      }
    }
  }

  private static <S extends org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.IScheme> S scheme(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol proto) {
    // Uses the standard scheme when the protocol reports StandardScheme as its scheme class and
    // the tuple scheme otherwise, creating a new scheme object on each call.
    return (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
