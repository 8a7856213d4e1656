/*
 * Decodes CDR data from a byte array, reading from pos_ up to len_ in the byte order that swap_
 * selects. The primitive reads go through take, which aligns the position, checks the bounds and
 * advances it, so reading past the end surfaces as MARSHAL. An encapsulation starts with an endian
 * octet, and _OB_readEndian must turn it into swap_ before anything else is read. Object
 * references decode as IORs, and orb_ must be set for any IOR that has profiles.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Buffer;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;

//
// CDR input. Alignment counts from the start of the data, which is the
// start of a message or of an encapsulation.
//
public class InputStream extends org.omg.CORBA.portable.InputStream {
    /**
     * Held as given; only bytes before len_ are readable.
     */
    private byte[] buf_;
    private int len_;
    public int pos_;
    /**
     * False reads big-endian; true reads little-endian.
     */
    private boolean swap_;
    ORB orb_;

    public InputStream(byte[] data, int len, int pos, boolean swap) {
        buf_ = data;
        len_ = len;
        pos_ = pos;
        swap_ = swap;
    }

    public InputStream(Buffer buffer) {
        this(buffer.data(), buffer.length(), 0, false);
    }

    public InputStream(Buffer buffer, int pos, boolean swap) {
        this(buffer.data(), buffer.length(), pos, swap);
    }

    /**
     * Rounds the position up to a multiple of align and reserves n bytes from there; for pos_ 5
     * and align 4 the data starts at 8 and pos_ ends at 8 + n. A negative n or a run past len_
     * throws MARSHAL and leaves pos_ unchanged.
     */
    private int take(int align, int n) {
        int p = (pos_ + align - 1) / align * align;
        if (n < 0 || p + n > len_) {
            throw new MARSHAL("read past the end of the data");
        }
        pos_ = p + n;
        return p;
    }

    /**
     * Builds an n-byte value aligned to n; bytes 01 02 give 258 when swap_ is false and 513 when
     * it is true. Callers cast to the width they need, and the sign comes from that cast.
     */
    private long read(int n) {
        int p = take(n, n);
        long v = 0;
        for (int i = 0; i < n; i++) {
            v |= (long)(buf_[p + i] & 0xff) << 8 * (swap_ ? i : n - 1 - i);
        }
        return v;
    }

    /**
     * A nonzero octet switches all later reads to little-endian.
     */
    public void _OB_readEndian() {
        swap_ = read_boolean();
    }

    public org.omg.CORBA.ORB orb() {
        return orb_;
    }

    public boolean read_boolean() {
        return buf_[take(1, 1)] != 0;
    }

    public char read_char() {
        return (char)(buf_[take(1, 1)] & 0xff);
    }

    public char read_wchar() {
        throw new NO_IMPLEMENT();
    }

    public byte read_octet() {
        return buf_[take(1, 1)];
    }

    public short read_short() {
        return (short)read(2);
    }

    /**
     * Unsigned types return the same bits as their signed form, and callers reinterpret them.
     */
    public short read_ushort() {
        return read_short();
    }

    public int read_long() {
        return (int)read(4);
    }

    public int read_ulong() {
        return read_long();
    }

    public long read_longlong() {
        return read(8);
    }

    public long read_ulonglong() {
        return read_longlong();
    }

    public float read_float() {
        return Float.intBitsToFloat(read_long());
    }

    public double read_double() {
        return Double.longBitsToDouble(read_longlong());
    }

    /**
     * The length counts the terminating null: 6 followed by hello and a zero byte gives hello, and
     * a length of zero throws. Each byte becomes one char.
     */
    public String read_string() {
        int len = read_ulong();
        int p = take(1, len);
        if (len == 0 || buf_[p + len - 1] != 0) {
            throw new MARSHAL("string without terminating null");
        }
        return new String(buf_, p, len - 1, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public String read_wstring() {
        throw new NO_IMPLEMENT();
    }

    public void read_boolean_array(boolean[] v, int off, int len) {
        for (int i = off; i < off + len; i++) v[i] = read_boolean();
    }

    public void read_char_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++) v[i] = read_char();
    }

    public void read_wchar_array(char[] v, int off, int len) {
        throw new NO_IMPLEMENT();
    }

    /**
     * Copies the whole run at once with no alignment; a negative len throws MARSHAL before
     * anything is copied.
     */
    public void read_octet_array(byte[] v, int off, int len) {
        System.arraycopy(buf_, take(1, len), v, off, len);
    }

    public void read_short_array(short[] v, int off, int len) {
        for (int i = off; i < off + len; i++) v[i] = read_short();
    }

    public void read_ushort_array(short[] v, int off, int len) {
        read_short_array(v, off, len);
    }

    public void read_long_array(int[] v, int off, int len) {
        for (int i = off; i < off + len; i++) v[i] = read_long();
    }

    public void read_ulong_array(int[] v, int off, int len) {
        read_long_array(v, off, len);
    }

    public void read_longlong_array(long[] v, int off, int len) {
        for (int i = off; i < off + len; i++) v[i] = read_longlong();
    }

    public void read_ulonglong_array(long[] v, int off, int len) {
        read_longlong_array(v, off, len);
    }

    public void read_float_array(float[] v, int off, int len) {
        for (int i = off; i < off + len; i++) v[i] = read_float();
    }

    public void read_double_array(double[] v, int off, int len) {
        for (int i = off; i < off + len; i++) v[i] = read_double();
    }

    /**
     * An IOR with no profiles is the nil reference that write_Object produces.
     */
    public org.omg.CORBA.Object read_Object() {
        org.omg.IOP.IOR ior = org.omg.IOP.IORHelper.read(this);
        if (ior.profiles.length == 0) {
            return null;
        }
        return orb_._OB_createObject(ior);
    }

    public org.omg.CORBA.TypeCode read_TypeCode() {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any read_any() {
        throw new NO_IMPLEMENT();
    }
}
