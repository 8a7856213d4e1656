/*
 * Abstract base for dynamic values. Subclasses supply the Any at the cursor and the stream reading
 * and writing, and this class maps each typed insert and get onto that Any. insert marshals the
 * value into a scratch stream and reads it back under the Any's own type, so the bytes change but
 * the TypeCode, alias included, stays. get reads the stored bytes from the start. Both compare the
 * resolved kind, so an alias of long accepts insert_long.
 */
package com.veltania.CORBA;

import java.util.function.Consumer;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.DynAnyPackage.Invalid;
import org.omg.CORBA.DynAnyPackage.InvalidValue;
import org.omg.CORBA.DynAnyPackage.TypeMismatch;

//
// The base of the DynAny family. The inserts and gets act on
// current_any(), the Any at the cursor; a value of another kind is
// InvalidValue or TypeMismatch.
//
abstract class DynAny extends LocalObject implements org.omg.CORBA.DynAny {
    org.omg.CORBA.TypeCode type_;
    /**
     * The resolved form of type_, with aliases removed, is used for kind tests and member data.
     */
    TypeCode origType_;
    /**
     * The ORB is read from the static instance once, at construction.
     */
    ORB orb_ = ORB._OB_instance_;

    DynAny(org.omg.CORBA.TypeCode type) {
        type_ = type;
        origType_ = ((TypeCode)type)._OB_getOrigType();
    }

    abstract void read_stream(org.omg.CORBA.portable.InputStream in) throws Invalid;

    abstract void write_stream(org.omg.CORBA.portable.OutputStream out) throws Invalid;

    abstract org.omg.CORBA.Any current_any_value();

    /**
     * The kind checks always go through this method to reach the subclass's Any.
     */
    org.omg.CORBA.Any current_any() {
        return current_any_value();
    }

    public org.omg.CORBA.TypeCode type() {
        return type_;
    }

    /**
     * This returns null rather than throwing when there is no current Any or its resolved kind
     * differs, and each caller turns null into its own exception: get_short on a ushort value gets
     * null here and throws TypeMismatch.
     */
    private org.omg.CORBA.Any any(TCKind kind) {
        org.omg.CORBA.Any any = current_any();
        return any != null && ((TypeCode)any.type())._OB_getOrigType().kind_ == kind ? any : null;
    }

    /**
     * Writing through a stream and then calling read_value reuses Any's marshalling, so the value
     * is checked and stored exactly as Any would store it.
     */
    private void insert(TCKind kind, Consumer<org.omg.CORBA.portable.OutputStream> write) throws InvalidValue {
        org.omg.CORBA.Any any = any(kind);
        if (any == null) {
            throw new InvalidValue();
        }
        OutputStream out = new OutputStream(16);
        write.accept(out);
        any.read_value(out.create_input_stream(), any.type());
    }

    /**
     * The stream starts at the stored value, so a single read returns it.
     */
    private org.omg.CORBA.portable.InputStream get(TCKind kind) throws TypeMismatch {
        org.omg.CORBA.Any any = any(kind);
        if (any == null) {
            throw new TypeMismatch();
        }
        return any.create_input_stream();
    }

    public void insert_boolean(boolean v) throws InvalidValue { insert(TCKind.tk_boolean, out -> out.write_boolean(v)); }

    public void insert_octet(byte v) throws InvalidValue { insert(TCKind.tk_octet, out -> out.write_octet(v)); }

    public void insert_char(char v) throws InvalidValue { insert(TCKind.tk_char, out -> out.write_char(v)); }

    public void insert_short(short v) throws InvalidValue { insert(TCKind.tk_short, out -> out.write_short(v)); }

    /**
     * Unsigned kinds use the signed Java type of the same width, as in the standard IDL mapping,
     * so a ushort of 65535 is passed as (short)-1.
     */
    public void insert_ushort(short v) throws InvalidValue { insert(TCKind.tk_ushort, out -> out.write_ushort(v)); }

    public void insert_long(int v) throws InvalidValue { insert(TCKind.tk_long, out -> out.write_long(v)); }

    public void insert_ulong(int v) throws InvalidValue { insert(TCKind.tk_ulong, out -> out.write_ulong(v)); }

    public void insert_float(float v) throws InvalidValue { insert(TCKind.tk_float, out -> out.write_float(v)); }

    public void insert_double(double v) throws InvalidValue { insert(TCKind.tk_double, out -> out.write_double(v)); }

    public void insert_string(String v) throws InvalidValue { insert(TCKind.tk_string, out -> out.write_string(v)); }

    public void insert_longlong(long v) throws InvalidValue { insert(TCKind.tk_longlong, out -> out.write_longlong(v)); }

    public void insert_ulonglong(long v) throws InvalidValue { insert(TCKind.tk_ulonglong, out -> out.write_ulonglong(v)); }

    public boolean get_boolean() throws TypeMismatch { return get(TCKind.tk_boolean).read_boolean(); }

    public byte get_octet() throws TypeMismatch { return get(TCKind.tk_octet).read_octet(); }

    public char get_char() throws TypeMismatch { return get(TCKind.tk_char).read_char(); }

    public short get_short() throws TypeMismatch { return get(TCKind.tk_short).read_short(); }

    public short get_ushort() throws TypeMismatch { return get(TCKind.tk_ushort).read_ushort(); }

    public int get_long() throws TypeMismatch { return get(TCKind.tk_long).read_long(); }

    public int get_ulong() throws TypeMismatch { return get(TCKind.tk_ulong).read_ulong(); }

    public float get_float() throws TypeMismatch { return get(TCKind.tk_float).read_float(); }

    public double get_double() throws TypeMismatch { return get(TCKind.tk_double).read_double(); }

    public String get_string() throws TypeMismatch { return get(TCKind.tk_string).read_string(); }

    public long get_longlong() throws TypeMismatch { return get(TCKind.tk_longlong).read_longlong(); }

    public long get_ulonglong() throws TypeMismatch { return get(TCKind.tk_ulonglong).read_ulonglong(); }

    public void insert_reference(org.omg.CORBA.Object v) { throw new NO_IMPLEMENT(); }

    public void insert_typecode(org.omg.CORBA.TypeCode v) { throw new NO_IMPLEMENT(); }

    public void insert_wchar(char v) { throw new NO_IMPLEMENT(); }

    public void insert_wstring(String v) { throw new NO_IMPLEMENT(); }

    public void insert_any(org.omg.CORBA.Any v) { throw new NO_IMPLEMENT(); }

    public void insert_val(java.io.Serializable v) { throw new NO_IMPLEMENT(); }

    public java.io.Serializable get_val() { throw new NO_IMPLEMENT(); }

    public org.omg.CORBA.Object get_reference() { throw new NO_IMPLEMENT(); }

    public org.omg.CORBA.TypeCode get_typecode() { throw new NO_IMPLEMENT(); }

    public char get_wchar() { throw new NO_IMPLEMENT(); }

    public String get_wstring() { throw new NO_IMPLEMENT(); }

    public org.omg.CORBA.Any get_any() { throw new NO_IMPLEMENT(); }
}
