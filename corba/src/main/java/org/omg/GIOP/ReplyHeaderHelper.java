/*
 * Reads and writes a ReplyHeader in one order: the service context list, the request id, then the
 * status as a ulong code.
 */
package org.omg.GIOP;

public final class ReplyHeaderHelper {
    public static ReplyHeader read(org.omg.CORBA.portable.InputStream in) {
        ReplyHeader val = new ReplyHeader();
        val.service_context = org.omg.IOP.ServiceContextListHelper.read(in);
        val.request_id = in.read_ulong();
        // A status outside 0 to 3 makes from_int throw BAD_PARAM, so the read fails there.
        val.reply_status = ReplyStatusType.from_int(in.read_ulong());
        return val;
    }

    public static void write(org.omg.CORBA.portable.OutputStream out, ReplyHeader val) {
        org.omg.IOP.ServiceContextListHelper.write(out, val.service_context);
        out.write_ulong(val.request_id);
        out.write_ulong(val.reply_status.value());
    }
}
