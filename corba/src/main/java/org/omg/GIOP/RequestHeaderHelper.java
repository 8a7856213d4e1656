/*
 * Reads and writes a RequestHeader in the same field order both ways; byte sequences travel as a
 * ulong length followed by that many octets.
 */
package org.omg.GIOP;

public final class RequestHeaderHelper {
    public static RequestHeader read(org.omg.CORBA.portable.InputStream in) {
        RequestHeader val = new RequestHeader();
        val.service_context = org.omg.IOP.ServiceContextListHelper.read(in);
        val.request_id = in.read_ulong();
        val.response_expected = in.read_boolean();
        // Reserved is always three octets; write sends the first three of val.reserved, so it must
        // hold at least three.
        val.reserved = new byte[3];
        in.read_octet_array(val.reserved, 0, 3);
        // The key length comes first; a key of 5 bytes is a ulong 5 followed by 5 octets.
        val.object_key = new byte[in.read_ulong()];
        in.read_octet_array(val.object_key, 0, val.object_key.length);
        val.operation = in.read_string();
        // The principal is built as this ORB's Principal class and given the raw name bytes read
        // below.
        val.requesting_principal = new com.veltania.CORBA.Principal();
        byte[] name = new byte[in.read_ulong()];
        in.read_octet_array(name, 0, name.length);
        val.requesting_principal.name(name);
        return val;
    }

    public static void write(org.omg.CORBA.portable.OutputStream out, RequestHeader val) {
        org.omg.IOP.ServiceContextListHelper.write(out, val.service_context);
        out.write_ulong(val.request_id);
        out.write_boolean(val.response_expected);
        out.write_octet_array(val.reserved, 0, 3);
        out.write_ulong(val.object_key.length);
        out.write_octet_array(val.object_key, 0, val.object_key.length);
        out.write_string(val.operation);
        byte[] name = val.requesting_principal.name();
        // A principal with no name is sent as an empty sequence: length 0 and no octets.
        if (name == null) {
            name = new byte[0];
        }
        out.write_ulong(name.length);
        out.write_octet_array(name, 0, name.length);
    }
}
