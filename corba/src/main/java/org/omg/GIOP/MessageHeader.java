/*
 * The fixed GIOP message header: four magic chars, a version, a flag byte, the message type and
 * the size of what follows the header.
 */
package org.omg.GIOP;

public final class MessageHeader implements org.omg.CORBA.portable.IDLEntity {
    public char[] magic;
    public Version version;
    public byte flag;
    public byte message_type;
    public int message_size;

    public MessageHeader() {
    }
}
