/*
 * Holds one optional byte, specification_version, and keeps whether it is set in a bit field apart
 * from the value itself. The setters, unset and clear methods update that bit, and equals,
 * hashCode, compareTo, toString and both wire formats read only that bit, not the stored byte, to
 * decide presence. read and write pick a scheme from the protocol: the standard scheme writes a
 * tagged field with id 1 followed by a stop marker, and the tuple scheme writes a one-bit presence
 * set and then the bare byte. Java serialization sends the same data through the compact protocol.
 */
package org.apache.parquet.format;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.EncodingUtils;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TBase;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TFieldIdEnum;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldMetaData;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TField;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TStruct;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TTupleProtocol;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.IScheme;
import org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.SchemeFactory;

@SuppressWarnings({"cast", "rawtypes", "serial", "unchecked", "unused"})
public class VariantType implements TBase<VariantType, VariantType._Fields>, java.io.Serializable, Cloneable, Comparable<VariantType> {
  // Struct descriptor passed to writeStructBegin by the standard scheme.
  private static final TStruct STRUCT_DESC = new TStruct("VariantType");

  // Wire type BYTE and field id 1 must agree with case 1 in findByThriftId and in the standard
  // reader, or a written value would be skipped when read back.
  private static final TField SPECIFICATION_VERSION_FIELD_DESC = new TField("specification_version", org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.BYTE, (short)1);

  // scheme() picks one of these two factories on each read or write call, and each getScheme call
  // builds a new scheme object.
  private static final SchemeFactory STANDARD_SCHEME_FACTORY = new VariantTypeStandardSchemeFactory();
  private static final SchemeFactory TUPLE_SCHEME_FACTORY = new VariantTypeTupleSchemeFactory();

  // Assigning this public field directly does not set the presence bit, so the writers omit the
  // value until setSpecification_versionIsSet(true) is called; setSpecification_version sets both
  // at once.
  public byte specification_version; // optional

  /**
   * The set of fields this struct contains, along with convenience methods for finding and manipulating them.
   */
  public enum _Fields implements TFieldIdEnum {
    SPECIFICATION_VERSION((short)1, "specification_version");

    /**
     * Filled once by the static block below from every constant, and used by findByName.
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
      // Only id 1 is known; any other id yields null, which fieldForId passes on to its callers.
      switch(fieldId) {
        case 1: // SPECIFICATION_VERSION
          return SPECIFICATION_VERSION;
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
      // For example, fieldId 2 throws with the message "Field 2 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
    public static _Fields findByName(String name) {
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

  // isset id assignments
  private static final int SPECIFICATION_VERSION_ISSET_ID = 0;
  // Bit 0 (SPECIFICATION_VERSION_ISSET_ID) marks specification_version as set, so an explicit 0 is
  // told apart from an absent value; starting at 0 means unset.
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.SPECIFICATION_VERSION};
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // Registering the unmodifiable map with FieldMetaData lets the field metadata be looked up by
    // class.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.SPECIFICATION_VERSION, new FieldMetaData("specification_version", org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.BYTE)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(VariantType.class, metaDataMap);
  }

  public VariantType() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public VariantType(VariantType other) {
    // The presence bits are copied with the value, so a copy of an unset struct stays unset.
    __isset_bitfield = other.__isset_bitfield;
    this.specification_version = other.specification_version;
  }

  public VariantType deepCopy() {
    return new VariantType(this);
  }

  @Override
  public void clear() {
    // Resets both the presence bit and the stored value to 0.
    setSpecification_versionIsSet(false);
    this.specification_version = 0;
  }

  public byte getSpecification_version() {
    return this.specification_version;
  }

  public VariantType setSpecification_version(byte specification_version) {
    this.specification_version = specification_version;
    setSpecification_versionIsSet(true);
    return this;
  }

  public void unsetSpecification_version() {
    // Clears only the bit; the old byte stays in the field and the getter still returns it.
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, SPECIFICATION_VERSION_ISSET_ID);
  }

  /** Returns true if field specification_version is set (has been assigned a value) and false otherwise */
  public boolean isSetSpecification_version() {
    return EncodingUtils.testBit(__isset_bitfield, SPECIFICATION_VERSION_ISSET_ID);
  }

  public void setSpecification_versionIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, SPECIFICATION_VERSION_ISSET_ID, value);
  }

  public void setFieldValue(_Fields field, @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable Object value) {
    switch (field) {
    case SPECIFICATION_VERSION:
      // A null value unsets the field; a non-null value must be a Byte, or the cast throws
      // ClassCastException.
      if (value == null) {
        unsetSpecification_version();
      } else {
        setSpecification_version((Byte)value);
      }
      break;

    }
  }

  @org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.annotation.Nullable
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SPECIFICATION_VERSION:
      // Returns the boxed byte even when the field is unset, which is then 0 or a stale value.
      return getSpecification_version();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected here before the switch is reached.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case SPECIFICATION_VERSION:
      return isSetSpecification_version();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that instanceof VariantType)
      return this.equals((VariantType)that);
    return false;
  }

  public boolean equals(VariantType that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    boolean this_present_specification_version = true && this.isSetSpecification_version();
    boolean that_present_specification_version = true && that.isSetSpecification_version();
    // If both sides are unset they are equal whatever bytes they hold, for example an unset 5 and
    // an unset 0. If only one side is set they are unequal, and if both are set the bytes are
    // compared.
    if (this_present_specification_version || that_present_specification_version) {
      if (!(this_present_specification_version && that_present_specification_version))
        return false;
      if (this.specification_version != that.specification_version)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = 1;

    // Presence adds 131071 when set and 524287 when unset, and the value is mixed in only when
    // set, which matches equals. For example, a set value of 3 gives (8191 + 131071) * 8191 + 3 =
    // 1140695045, and an unset field gives 8191 + 524287 = 532478.
    hashCode = hashCode * 8191 + ((isSetSpecification_version()) ? 131071 : 524287);
    if (isSetSpecification_version())
      hashCode = hashCode * 8191 + (int) (specification_version);

    return hashCode;
  }

  @Override
  public int compareTo(VariantType other) {
    // Objects of different runtime classes are ordered by class name; a null other throws
    // NullPointerException at getClass.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // false sorts before true, so an unset struct orders before a set one.
    lastComparison = Boolean.valueOf(isSetSpecification_version()).compareTo(other.isSetSpecification_version());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSpecification_version()) {
      // Bytes are compared only when both sides are set, because the check above already returned
      // whenever presence differs.
      lastComparison = org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TBaseHelper.compareTo(this.specification_version, other.specification_version);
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

  public void read(TProtocol iprot) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
    // scheme() picks the standard or tuple reader from the protocol's scheme class.
    scheme(iprot).read(iprot, this);
  }

  public void write(TProtocol oprot) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("VariantType(");
    boolean first = true;

    // An unset field prints as "VariantType()".
    if (isSetSpecification_version()) {
      sb.append("specification_version:");
      sb.append(this.specification_version);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  // Has no checks; it runs at the start of the standard write and the end of the standard read.
  public void validate() throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization stores the compact protocol encoding of the struct in the object
      // stream, and any TException is wrapped in an IOException.
      write(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TCompactProtocol(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bitfield = 0;
      // Reads the compact encoding back through the same scheme selection as write.
      read(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TCompactProtocol(new org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class VariantTypeStandardSchemeFactory implements SchemeFactory {
    public VariantTypeStandardScheme getScheme() {
      return new VariantTypeStandardScheme();
    }
  }

  private static class VariantTypeStandardScheme extends org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.StandardScheme<VariantType> {

    public void read(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol iprot, VariantType struct) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
      org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      // Fields are read until a STOP marker, so fields may arrive in any order, and ids not
      // handled below are skipped rather than rejected.
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // SPECIFICATION_VERSION
            // A field with id 1 but a type other than BYTE is skipped, which leaves
            // specification_version unset.
            if (schemeField.type == org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TType.BYTE) {
              struct.specification_version = iprot.readByte();
              struct.setSpecification_versionIsSet(true);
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

      struct.validate();
    }

    public void write(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol oprot, VariantType struct) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // An unset field is left out entirely, so an empty struct writes only the stop marker.
      if (struct.isSetSpecification_version()) {
        oprot.writeFieldBegin(SPECIFICATION_VERSION_FIELD_DESC);
        oprot.writeByte(struct.specification_version);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class VariantTypeTupleSchemeFactory implements SchemeFactory {
    public VariantTypeTupleScheme getScheme() {
      return new VariantTypeTupleScheme();
    }
  }

  private static class VariantTypeTupleScheme extends org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.TupleScheme<VariantType> {

    @Override
    public void write(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol prot, VariantType struct) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit 0 records presence, and there are no field ids or stop marker, so the reader must
      // consume the same one-bit set and then the byte in the same order.
      BitSet optionals = new BitSet();
      if (struct.isSetSpecification_version()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetSpecification_version()) {
        oprot.writeByte(struct.specification_version);
      }
    }

    @Override
    public void read(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol prot, VariantType struct) throws org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Width 1 matches writeBitSet(optionals, 1) on the write side; if bit 0 is clear, nothing
      // more is read and the field stays unset.
      BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        struct.specification_version = iprot.readByte();
        struct.setSpecification_versionIsSet(true);
      }
    }
  }

  // A protocol that reports StandardScheme gets the tagged standard scheme; any other scheme class
  // falls to the tuple scheme, whose casts to TTupleProtocol then require a tuple protocol.
  private static <S extends IScheme> S scheme(org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.protocol.TProtocol proto) {
    return (org.apache.hive.iceberg.shaded.parquet.org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}
