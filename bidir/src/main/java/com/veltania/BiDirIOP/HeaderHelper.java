/*
 * Reads and writes the fixed BiDir message header as CDR. read fills a new Header in wire order,
 * and write emits the same fields in the same order, so the two must change together.
 */
package com.veltania.BiDirIOP;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

//
// 16 bytes: magic, version, flags, 5 reserved octets, message_size.
//
public final class HeaderHelper {
    public static Header read(InputStream in) {
        Header val = new Header();
        val.magic = new byte[4];
        in.read_octet_array(val.magic, 0, 4);
        val.bidiriop_version = new Version(in.read_octet(), in.read_octet());
        val.flags = in.read_octet();
        val.reserved = new byte[5];
        in.read_octet_array(val.reserved, 0, 5);
        // Twelve octets come before message_size, so read_ulong needs no alignment padding when
        // the header starts on a four-octet boundary.
        val.message_size = in.read_ulong();
        return val;
    }

    public static void write(OutputStream out, Header val) {
        out.write_octet_array(val.magic, 0, 4);
        out.write_octet(val.bidiriop_version.major);
        out.write_octet(val.bidiriop_version.minor);
        out.write_octet(val.flags);
        out.write_octet_array(val.reserved, 0, 5);
        out.write_ulong(val.message_size);
    }
}
