/*
 * Holds one CORBA value in one of two forms: as marshalled bytes in value_ with the TypeCode
 * type_, or as a Streamable that supplies its own type and marshalling. The static copy walks a
 * TypeCode recursively and re-marshals one value from one stream to another. read_value uses it to
 * capture a value into a fresh buffer, and write_value uses it to replay that buffer onto another
 * stream. The typed insert methods go through out(), which drops any Streamable and starts a new
 * buffer of one primitive kind. The typed extract methods go through in(), which checks the kind
 * before reading from the start of the buffer.
 */
package com.veltania.CORBA;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.Streamable;

//
// An Any keeps its value as CDR bytes together with its TypeCode, or as
// a Streamable.
//
final class Any extends org.omg.CORBA.Any {
    /**
     * A new Any starts with a null-kind TypeCode and an empty buffer, and copy writes nothing for
     * tk_null.
     */
    private org.omg.CORBA.TypeCode type_ = new TypeCode(TCKind.tk_null);
    private OutputStream value_ = new OutputStream(0);
    /**
     * When set, this takes precedence over type_ and value_ for type(), create_input_stream and
     * write_value, but in() refuses to read it.
     */
    private Streamable streamable_;

    //
    // Copies one value of the given type from in to out.
    //
    static void copy(org.omg.CORBA.TypeCode type, org.omg.CORBA.portable.InputStream in,
                     org.omg.CORBA.portable.OutputStream out) {
        // Aliases are resolved first, so the switch sees the underlying kind.
        TypeCode tc = ((TypeCode)type)._OB_getOrigType();
        switch (tc.kind_.value()) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            break;
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            out.write_short(in.read_short());
            break;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
        case TCKind._tk_enum:
        // Enum and float share the 4-byte path and double the 8-byte one; the bits pass through an
        // integer read and write unchanged.
        case TCKind._tk_float:
            out.write_long(in.read_long());
            break;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
        case TCKind._tk_double:
            out.write_longlong(in.read_longlong());
            break;
        // Boolean, char and octet are each one byte here, so each is copied as an octet.
        case TCKind._tk_boolean:
        case TCKind._tk_char:
        case TCKind._tk_octet:
            out.write_octet(in.read_octet());
            break;
        case TCKind._tk_string:
            out.write_string(in.read_string());
            break;
        case TCKind._tk_objref:
            // An object reference is copied as its IOR, without building a reference object.
            org.omg.IOP.IORHelper.write(out, org.omg.IOP.IORHelper.read(in));
            break;
        case TCKind._tk_struct:
        case TCKind._tk_except:
            // Members are copied in declaration order, each by its own TypeCode.
            for (int i = 0; i < tc.memberTypes_.length; i++) {
                copy(tc.memberTypes_[i], in, out);
            }
            break;
        case TCKind._tk_union: {
            // The discriminator is read into a temporary Any so that it can be written through and
            // compared with each label Any.
            Any disc = new Any();
            disc.read_value(in, tc.discriminator_);
            disc.write_value(out);
            int member = -1;
            // The first matching label picks the member: with labels (1, 2, 2) and discriminator
            // 2, index 1 is chosen.
            for (int i = 0; i < tc.labels_.length && member == -1; i++) {
                if (tc.labels_[i].equal(disc)) {
                    member = i;
                }
            }
            // If no label matches, the default member's index is used; a result of -1, or a
            // BadKind, means only the discriminator is copied.
            if (member == -1) {
                try {
                    member = tc.default_index();
                } catch (org.omg.CORBA.TypeCodePackage.BadKind ex) {
                }
            }
            if (member != -1) {
                copy(tc.memberTypes_[member], in, out);
            }
            break;
        }
        case TCKind._tk_sequence:
        case TCKind._tk_array: {
            // An array takes its length from the TypeCode and has no count on the wire, while a
            // sequence carries a count that is copied first: a sequence<short> of 3 copies the
            // count 3 and then three shorts.
            int n = tc.length_;
            if (tc.kind_ == TCKind.tk_sequence) {
                n = in.read_ulong();
                out.write_ulong(n);
            }
            for (int i = 0; i < n; i++) {
                copy(tc.content_, in, out);
            }
            break;
        }
        default:
            // Any other kind, such as wchar, wstring, any or TypeCode, stops the copy with
            // NO_IMPLEMENT.
            throw new NO_IMPLEMENT("no values of kind " + tc.kind_.value());
        }
    }

    /**
     * A reader is returned only when no Streamable is held and the resolved kind matches exactly,
     * so extract_long on a tk_ulong value throws BAD_OPERATION.
     */
    private InputStream in(TCKind kind) {
        if (streamable_ != null || ((TypeCode)type_)._OB_getOrigType().kind_ != kind) {
            throw new BAD_OPERATION();
        }
        return (InputStream)create_input_stream();
    }

    /**
     * Each insert replaces the whole state with a new plain TypeCode and buffer, so the buffer
     * holds only the one value written next.
     */
    private OutputStream out(TCKind kind) {
        streamable_ = null;
        type_ = new TypeCode(kind);
        value_ = new OutputStream(8);
        return value_;
    }

    /**
     * Two Anys are equal when their types are equal and their stored bytes are identical; an Any
     * holding a Streamable is never equal, even to itself. The argument must be an instance of
     * this class, because it is cast to it.
     */
    public boolean equal(org.omg.CORBA.Any a) {
        Any any = (Any)a;
        return type_.equal(a.type()) && streamable_ == null && any.streamable_ == null
            && java.util.Arrays.equals(value_.buf_, 0, value_.count_, any.value_.buf_, 0, any.value_.count_);
    }

    public org.omg.CORBA.TypeCode type() {
        return streamable_ != null ? streamable_._type() : type_;
    }

    /**
     * Setting the type discards the value and leaves an empty buffer.
     */
    public void type(org.omg.CORBA.TypeCode tc) {
        streamable_ = null;
        type_ = tc;
        value_ = new OutputStream(0);
    }

    /**
     * The value is copied into a new buffer before type(tc) runs, and that buffer is put back
     * afterwards because type(tc) resets value_.
     */
    public void read_value(org.omg.CORBA.portable.InputStream in, org.omg.CORBA.TypeCode tc) {
        OutputStream out = new OutputStream(64);
        copy(tc, in, out);
        type(tc);
        value_ = out;
    }

    /**
     * Stored bytes are re-marshalled by type, so the padding written to out depends on out's own
     * position rather than on the stored buffer.
     */
    public void write_value(org.omg.CORBA.portable.OutputStream out) {
        if (streamable_ != null) {
            streamable_._write(out);
        } else {
            copy(type_, value_.create_input_stream(), out);
        }
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        return new OutputStream(64);
    }

    /**
     * A Streamable is marshalled afresh into a scratch buffer on each call.
     */
    public org.omg.CORBA.portable.InputStream create_input_stream() {
        if (streamable_ != null) {
            OutputStream out = new OutputStream(64);
            streamable_._write(out);
            return out.create_input_stream();
        }
        return value_.create_input_stream();
    }

    public void insert_Streamable(Streamable s) {
        // Only the Streamable is replaced; type_ and value_ stay but are hidden until the next
        // insert or type() call.
        streamable_ = s;
    }

    public Streamable extract_Streamable() {
        // This throws when the value was set by type(), read_value or a typed insert rather than
        // by insert_Streamable.
        if (streamable_ == null) {
            throw new BAD_OPERATION();
        }
        return streamable_;
    }

    public short extract_short() {
        return in(TCKind.tk_short).read_short();
    }

    public void insert_short(short v) {
        out(TCKind.tk_short).write_short(v);
    }

    public int extract_long() {
        return in(TCKind.tk_long).read_long();
    }

    public void insert_long(int v) {
        out(TCKind.tk_long).write_long(v);
    }

    public long extract_longlong() {
        return in(TCKind.tk_longlong).read_longlong();
    }

    public void insert_longlong(long v) {
        out(TCKind.tk_longlong).write_longlong(v);
    }

    public short extract_ushort() {
        return in(TCKind.tk_ushort).read_ushort();
    }

    public void insert_ushort(short v) {
        out(TCKind.tk_ushort).write_ushort(v);
    }

    public int extract_ulong() {
        return in(TCKind.tk_ulong).read_ulong();
    }

    public void insert_ulong(int v) {
        out(TCKind.tk_ulong).write_ulong(v);
    }

    public long extract_ulonglong() {
        return in(TCKind.tk_ulonglong).read_ulonglong();
    }

    public void insert_ulonglong(long v) {
        out(TCKind.tk_ulonglong).write_ulonglong(v);
    }

    public float extract_float() {
        return in(TCKind.tk_float).read_float();
    }

    public void insert_float(float v) {
        out(TCKind.tk_float).write_float(v);
    }

    public double extract_double() {
        return in(TCKind.tk_double).read_double();
    }

    public void insert_double(double v) {
        out(TCKind.tk_double).write_double(v);
    }

    public boolean extract_boolean() {
        return in(TCKind.tk_boolean).read_boolean();
    }

    public void insert_boolean(boolean v) {
        out(TCKind.tk_boolean).write_boolean(v);
    }

    public char extract_char() {
        return in(TCKind.tk_char).read_char();
    }

    public void insert_char(char v) {
        out(TCKind.tk_char).write_char(v);
    }

    public byte extract_octet() {
        return in(TCKind.tk_octet).read_octet();
    }

    public void insert_octet(byte v) {
        out(TCKind.tk_octet).write_octet(v);
    }

    public String extract_string() {
        return in(TCKind.tk_string).read_string();
    }

    public void insert_string(String v) {
        out(TCKind.tk_string).write_string(v);
    }

    public org.omg.CORBA.Object extract_Object() {
        throw new NO_IMPLEMENT();
    }

    public void insert_Object(org.omg.CORBA.Object v) {
        throw new NO_IMPLEMENT();
    }

    public char extract_wchar() {
        throw new NO_IMPLEMENT();
    }

    public void insert_wchar(char v) {
        throw new NO_IMPLEMENT();
    }

    public String extract_wstring() {
        throw new NO_IMPLEMENT();
    }

    public void insert_wstring(String v) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any extract_any() {
        throw new NO_IMPLEMENT();
    }

    public void insert_any(org.omg.CORBA.Any v) {
        throw new NO_IMPLEMENT();
    }

    public void insert_Object(org.omg.CORBA.Object v, org.omg.CORBA.TypeCode t) {
        throw new NO_IMPLEMENT();
    }

    public java.io.Serializable extract_Value() {
        throw new NO_IMPLEMENT();
    }

    public void insert_Value(java.io.Serializable v) {
        throw new NO_IMPLEMENT();
    }

    public void insert_Value(java.io.Serializable v, org.omg.CORBA.TypeCode t) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode extract_TypeCode() {
        throw new NO_IMPLEMENT();
    }

    public void insert_TypeCode(org.omg.CORBA.TypeCode v) {
        throw new NO_IMPLEMENT();
    }
}
