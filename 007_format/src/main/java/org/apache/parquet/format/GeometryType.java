/*
 * Holds one optional string, crs, as a Thrift struct and moves it to and from a Thrift protocol.
 * Equality, hashing, ordering and field lookup all depend on whether that string is non-null,
 * because the struct keeps no separate isset flag and a null crs means unset everywhere. read and
 * write pick a scheme from the protocol. The standard scheme writes tagged fields ended by a stop
 * marker, and on read it skips unknown or mistyped fields. The tuple scheme writes a one-bit
 * presence mask followed by the string. Java serialization goes through the same write and read
 * using the compact protocol.
 */
package org.apache.parquet.format;

@SuppressWarnings("all")
public class GeometryType implements org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TBase<GeometryType, GeometryType._Fields>, java.io.Serializable, Cloneable, Comparable<GeometryType> {
  /**
   * Passed to writeStructBegin by the standard scheme's write.
   */
  private static final org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TStruct("GeometryType");

  /**
   * Id 1 and type STRING must agree with case 1 and the type check in the standard reader, or a
   * written crs would be skipped on read.
   */
  private static final org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TField CRS_FIELD_DESC = new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TField("crs", org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.STRING, (short)1);

  /**
   * Each factory builds a fresh scheme on every getScheme call; scheme() decides which factory
   * serves a given protocol.
   */
  private static final org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.SchemeFactory STANDARD_SCHEME_FACTORY = new GeometryTypeStandardSchemeFactory();
  private static final org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.SchemeFactory TUPLE_SCHEME_FACTORY = new GeometryTypeTupleSchemeFactory();

  /**
   * A custom CRS.
   */
  public @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable java.lang.String crs; // optional
  /**
   * The available fields
   */
  public enum _Fields implements org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TFieldIdEnum {
    /**
     * A custom CRS.
     */
    CRS((short)1, "crs");

    /**
     * Filled once in the static block below from every constant, keyed by field name, and only
     * read afterwards by findByName.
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
    public static _Fields findByThriftId(int fieldId) {
      // Only id 1 resolves; any other id returns null, which fieldForId passes straight to its
      // caller.
      switch(fieldId) {
        case 1: // CRS
          return CRS;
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
      // Turns the null from findByThriftId into an exception, e.g. id 2 gives "Field 2 doesn't
      // exist!".
      if (fields == null) throw new java.lang.IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
    public static _Fields findByName(java.lang.String name) {
      // Exact, case-sensitive map lookup: "crs" finds CRS while "CRS" returns null.
      return byName.get(name);
    }

    private final short _thriftId;
    private final java.lang.String _fieldName;

    _Fields(short thriftId, java.lang.String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public java.lang.String getFieldName() {
      return _fieldName;
    }
  }

  private static final _Fields optionals[] = {_Fields.CRS};
  public static final java.util.Map<_Fields, org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    // EnumMap keyed by _Fields, then wrapped unmodifiable so callers cannot alter the public
    // metaDataMap; addStructMetaDataMap registers it under GeometryType.class.
    java.util.Map<_Fields, org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData> tmpMap = new java.util.EnumMap<_Fields, org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.CRS, new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData("crs", org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldValueMetaData(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.STRING)));
    metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
    org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(GeometryType.class, metaDataMap);
  }

  public GeometryType() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public GeometryType(GeometryType other) {
    // Java strings are immutable, so sharing the reference gives a full copy; an unset source
    // leaves crs null here as well.
    if (other.isSetCrs()) {
      this.crs = other.crs;
    }
  }

  public GeometryType deepCopy() {
    return new GeometryType(this);
  }

  @Override
  public void clear() {
    // Returns the struct to its unset state, the same as unsetCrs.
    this.crs = null;
  }

  /**
   * A custom CRS.
   */
  @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
  public java.lang.String getCrs() {
    return this.crs;
  }

  /**
   * A custom CRS.
   */
  public GeometryType setCrs(@org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable java.lang.String crs) {
    // Passing null is the same as unsetCrs; returning this lets setter calls chain.
    this.crs = crs;
    return this;
  }

  public void unsetCrs() {
    this.crs = null;
  }

  /** Returns true if field crs is set (has been assigned a value) and false otherwise */
  public boolean isSetCrs() {
    return this.crs != null;
  }

  /**
   * Presence comes from the value itself, so true does nothing and only false clears crs; the
   * readers call it with true right after assigning.
   */
  public void setCrsIsSet(boolean value) {
    if (!value) {
      this.crs = null;
    }
  }

  public void setFieldValue(_Fields field, @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable java.lang.Object value) {
    switch (field) {
    case CRS:
      // A null value unsets the field; a non-null value of any type other than String fails the
      // cast with ClassCastException.
      if (value == null) {
        unsetCrs();
      } else {
        setCrs((java.lang.String)value);
      }
      break;

    }
  }

  @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
  public java.lang.Object getFieldValue(_Fields field) {
    switch (field) {
    case CRS:
      return getCrs();

    }
    // Reached only for a constant without a case; CRS always returns above.
    throw new java.lang.IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Null is rejected up front with IllegalArgumentException, since switching on a null enum
    // would throw NullPointerException instead.
    if (field == null) {
      throw new java.lang.IllegalArgumentException();
    }

    switch (field) {
    case CRS:
      return isSetCrs();
    }
    throw new java.lang.IllegalStateException();
  }

  @Override
  public boolean equals(java.lang.Object that) {
    // Delegates for any GeometryType; every other object, and null, gives false.
    if (that instanceof GeometryType)
      return this.equals((GeometryType)that);
    return false;
  }

  public boolean equals(GeometryType that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    // Two instances are equal when both are unset, or both are set with equal strings; one set and
    // one unset gives false.
    boolean this_present_crs = true && this.isSetCrs();
    boolean that_present_crs = true && that.isSetCrs();
    if (this_present_crs || that_present_crs) {
      if (!(this_present_crs && that_present_crs))
        return false;
      if (!this.crs.equals(that.crs))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = 1;

    // Presence is folded in before the value: set adds 131071, unset adds 524287, so an unset
    // instance hashes to 1*8191+524287 = 532478.
    hashCode = hashCode * 8191 + ((isSetCrs()) ? 131071 : 524287);
    if (isSetCrs())
      hashCode = hashCode * 8191 + crs.hashCode();

    return hashCode;
  }

  @Override
  public int compareTo(GeometryType other) {
    // Instances of different runtime classes are ordered by class name before any field is looked
    // at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // false sorts before true, so an unset crs compares below a set one, e.g. this unset and other
    // set gives a negative result.
    lastComparison = java.lang.Boolean.compare(isSetCrs(), other.isSetCrs());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCrs()) {
      // Reached only when both are set, so both strings are non-null here.
      lastComparison = org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TBaseHelper.compareTo(this.crs, other.crs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol iprot) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
    // The scheme is chosen per call from the protocol, so one instance can be read through either
    // encoding.
    scheme(iprot).read(iprot, this);
  }

  public void write(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol oprot) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public java.lang.String toString() {
    // An unset struct prints as "GeometryType()"; a set one prints the string after "crs:" inside
    // the parentheses.
    java.lang.StringBuilder sb = new java.lang.StringBuilder("GeometryType(");
    boolean first = true;

    if (isSetCrs()) {
      sb.append("crs:");
      if (this.crs == null) {
        sb.append("null");
      } else {
        sb.append(this.crs);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * There are no required fields to check, so nothing throws; the standard scheme still calls it
   * after reading and before writing.
   */
  public void validate() throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization stores the compact Thrift encoding, and any TException is rethrown
      // wrapped in IOException.
      write(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TCompactProtocol(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
    try {
      // Must use the same protocol as writeObject, or the bytes written there would not decode.
      read(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TCompactProtocol(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class GeometryTypeStandardSchemeFactory implements org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.SchemeFactory {
    public GeometryTypeStandardScheme getScheme() {
      return new GeometryTypeStandardScheme();
    }
  }

  private static class GeometryTypeStandardScheme extends org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.StandardScheme<GeometryType> {

    public void read(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol iprot, GeometryType struct) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
      org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TField schemeField;
      // Fields are read in any order until the STOP marker, so the loop does not depend on how the
      // writer ordered them.
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // CRS
            // A crs field that arrives with a non-string type is skipped, which leaves crs as it
            // was before the read.
            if (schemeField.type == org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.STRING) {
              struct.crs = iprot.readString();
              struct.setCrsIsSet(true);
            } else { 
              org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown field ids are skipped whole, so input carrying extra fields still reads.
            org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Runs once the whole struct has been consumed, not after each field.
      struct.validate();
    }

    public void write(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol oprot, GeometryType struct) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // A null crs writes no field at all, so a reader of this output leaves crs null.
      if (struct.crs != null) {
        if (struct.isSetCrs()) {
          oprot.writeFieldBegin(CRS_FIELD_DESC);
          oprot.writeString(struct.crs);
          oprot.writeFieldEnd();
        }
      }
      // The stop marker ends the struct; the standard reader's loop only exits when it sees it.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class GeometryTypeTupleSchemeFactory implements org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.SchemeFactory {
    public GeometryTypeTupleScheme getScheme() {
      return new GeometryTypeTupleScheme();
    }
  }

  /**
   * Writes no field ids, types or stop marker, so the field layout on both sides must match
   * exactly; this scheme never calls validate.
   */
  private static class GeometryTypeTupleScheme extends org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.TupleScheme<GeometryType> {

    @Override
    public void write(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol prot, GeometryType struct) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
      org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TTupleProtocol oprot = (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TTupleProtocol) prot;
      // Bit 0 records whether crs is present, and the string follows only when that bit is set.
      java.util.BitSet optionals = new java.util.BitSet();
      if (struct.isSetCrs()) {
        optionals.set(0);
      }
      // The width of 1 bit must equal the width passed to readBitSet in read below.
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetCrs()) {
        oprot.writeString(struct.crs);
      }
    }

    @Override
    public void read(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol prot, GeometryType struct) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
      org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TTupleProtocol iprot = (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TTupleProtocol) prot;
      // Reads the presence mask first, then the string only if bit 0 is set, mirroring the order
      // used in write.
      java.util.BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        struct.crs = iprot.readString();
        struct.setCrsIsSet(true);
      }
    }
  }

  private static <S extends org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.IScheme> S scheme(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol proto) {
    // A protocol whose scheme class is StandardScheme gets the standard scheme; any other scheme
    // class falls through to the tuple scheme.
    return (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
