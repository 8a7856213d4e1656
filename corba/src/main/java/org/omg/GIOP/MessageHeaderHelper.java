/*
 * Reads and writes a MessageHeader field by field in one fixed order: four magic chars, version
 * major then minor, flag, message type, and the size as a ulong.
 */
package org.omg.GIOP;

public final class MessageHeaderHelper {
    public static MessageHeader read(org.omg.CORBA.portable.InputStream in) {
        MessageHeader val = new MessageHeader();
        val.magic = new char[4];
        // Exactly four chars are read; write also takes four, so magic must hold at least four.
        in.read_char_array(val.magic, 0, 4);
        val.version = new Version(in.read_octet(), in.read_octet());
        val.flag = in.read_octet();
        val.message_type = in.read_octet();
        // With 4 + 1 + 1 + 1 + 1 bytes before it, the ulong starts at offset 8 and the header is
        // 12 bytes long, which is why GIOPTest reads 12 bytes first.
        val.message_size = in.read_ulong();
        return val;
    }

    public static void write(org.omg.CORBA.portable.OutputStream out, MessageHeader val) {
        out.write_char_array(val.magic, 0, 4);
        out.write_octet(val.version.major);
        out.write_octet(val.version.minor);
        out.write_octet(val.flag);
        out.write_octet(val.message_type);
        out.write_ulong(val.message_size);
    }
}
