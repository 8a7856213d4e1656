/*
 * Encodes CDR data big-endian into buf_, with count_ marking the end of what has been written.
 * Writes go through reserve, which pads to the value's alignment, grows the array when needed and,
 * when a Buffer is attached, keeps that Buffer's data, length and position in step.
 * create_input_stream reads the output back, and it reads big-endian to match.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Buffer;

import org.omg.CORBA.NO_IMPLEMENT;

//
// CDR output, big-endian. Alignment counts from the start of the stream,
// which is the start of a message or of an encapsulation.
//
public class OutputStream extends org.omg.CORBA.portable.OutputStream {
    public byte[] buf_;
    public int count_;
    /**
     * Null when the stream owns its array; otherwise updated on every reserve.
     */
    private Buffer buffer_;

    public OutputStream(int size) {
        buf_ = new byte[size];
    }

    //
    // Writes land in the given buffer: its length and position follow
    // the end of what is written.
    //
    public OutputStream(Buffer buffer) {
        // count_ starts at zero, so writing begins at the start of the buffer's array and
        // overwrites whatever it holds.
        buffer_ = buffer;
        buf_ = buffer.data();
    }

    /**
     * Pads from count_ to the next multiple of align with zero bytes and returns where the n bytes
     * go; with count_ 3, a long goes to 4, byte 3 becomes 0 and count_ ends at 8. When space runs
     * out the array grows to the larger of twice its length and p + n + 64, so 256 bytes with p
     * 256 and n 8 become 512.
     */
    private int reserve(int align, int n) {
        int p = (count_ + align - 1) / align * align;
        if (p + n > buf_.length) {
            buf_ = java.util.Arrays.copyOf(buf_, Math.max(2 * buf_.length, p + n + 64));
        }
        for (int i = count_; i < p; i++) {
            buf_[i] = 0;
        }
        count_ = p + n;
        if (buffer_ != null) {
            buffer_.data(buf_, count_);
            buffer_.pos(count_);
        }
        return p;
    }

    /**
     * False is the big-endian flag, which InputStream._OB_readEndian reads as no swapping.
     */
    public void _OB_writeEndian() {
        write_boolean(false);
    }

    /**
     * The new stream reads buf_ itself, up to the current count_.
     */
    public org.omg.CORBA.portable.InputStream create_input_stream() {
        return new InputStream(buf_, count_, 0, false);
    }

    public void write_boolean(boolean v) {
        write_octet((byte)(v ? 1 : 0));
    }

    /**
     * Only chars up to 0xff fit in one octet; larger ones throw DATA_CONVERSION.
     */
    public void write_char(char v) {
        if (v > 0xff) {
            throw new org.omg.CORBA.DATA_CONVERSION();
        }
        write_octet((byte)v);
    }

    public void write_wchar(char v) {
        throw new NO_IMPLEMENT();
    }

    public void write_octet(byte v) {
        int p = reserve(1, 1);
        buf_[p] = v;
    }

    public void write_short(short v) {
        int p = reserve(2, 2);
        buf_[p] = (byte)(v >>> 8);
        buf_[p + 1] = (byte)v;
    }

    public void write_ushort(short v) {
        write_short(v);
    }

    public void write_long(int v) {
        int p = reserve(4, 4);
        for (int i = 0; i < 4; i++) {
            buf_[p + i] = (byte)(v >>> (24 - 8 * i));
        }
    }

    public void write_ulong(int v) {
        write_long(v);
    }

    public void write_longlong(long v) {
        int p = reserve(8, 8);
        for (int i = 0; i < 8; i++) {
            buf_[p + i] = (byte)(v >>> (56 - 8 * i));
        }
    }

    public void write_ulonglong(long v) {
        write_longlong(v);
    }

    public void write_float(float v) {
        write_long(Float.floatToIntBits(v));
    }

    public void write_double(double v) {
        write_longlong(Double.doubleToLongBits(v));
    }

    /**
     * The length counts the null, so hi writes 3, then h, i and 0. getBytes replaces characters
     * outside ISO-8859-1 instead of rejecting them as write_char does.
     */
    public void write_string(String v) {
        byte[] b = v.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        write_ulong(b.length + 1);
        write_octet_array(b, 0, b.length);
        write_octet((byte)0);
    }

    public void write_wstring(String v) {
        throw new NO_IMPLEMENT();
    }

    public void write_boolean_array(boolean[] v, int off, int len) {
        for (int i = off; i < off + len; i++) write_boolean(v[i]);
    }

    public void write_char_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++) write_char(v[i]);
    }

    public void write_wchar_array(char[] v, int off, int len) {
        throw new NO_IMPLEMENT();
    }

    /**
     * Makes one reserve for the whole run, with no alignment.
     */
    public void write_octet_array(byte[] v, int off, int len) {
        int p = reserve(1, len);
        System.arraycopy(v, off, buf_, p, len);
    }

    public void write_short_array(short[] v, int off, int len) {
        for (int i = off; i < off + len; i++) write_short(v[i]);
    }

    public void write_ushort_array(short[] v, int off, int len) {
        write_short_array(v, off, len);
    }

    public void write_long_array(int[] v, int off, int len) {
        for (int i = off; i < off + len; i++) write_long(v[i]);
    }

    public void write_ulong_array(int[] v, int off, int len) {
        write_long_array(v, off, len);
    }

    public void write_longlong_array(long[] v, int off, int len) {
        for (int i = off; i < off + len; i++) write_longlong(v[i]);
    }

    public void write_ulonglong_array(long[] v, int off, int len) {
        write_longlong_array(v, off, len);
    }

    public void write_float_array(float[] v, int off, int len) {
        for (int i = off; i < off + len; i++) write_float(v[i]);
    }

    public void write_double_array(double[] v, int off, int len) {
        for (int i = off; i < off + len; i++) write_double(v[i]);
    }

    //
    // An object reference travels as its IOR; nil is an IOR without
    // profiles.
    //
    public void write_Object(org.omg.CORBA.Object v) {
        // An empty type id with no profiles, which read_Object maps back to null.
        org.omg.IOP.IOR ior = new org.omg.IOP.IOR("", new org.omg.IOP.TaggedProfile[0]);
        if (v != null) {
            ior = ((Delegate)((org.omg.CORBA.portable.ObjectImpl)v)._get_delegate()).ior_;
        }
        org.omg.IOP.IORHelper.write(this, ior);
    }

    public void write_TypeCode(org.omg.CORBA.TypeCode v) {
        throw new NO_IMPLEMENT();
    }

    public void write_any(org.omg.CORBA.Any v) {
        throw new NO_IMPLEMENT();
    }
}
