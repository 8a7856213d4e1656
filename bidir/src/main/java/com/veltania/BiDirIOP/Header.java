/*
 * Plain IDL struct for a BiDirIOP message header with public, unchecked fields; the no-argument
 * constructor leaves both arrays and the version null and the numbers zero.
 */
package com.veltania.BiDirIOP;

import org.omg.CORBA.portable.IDLEntity;

public final class Header implements IDLEntity {
    public byte[] magic;
    public Version bidiriop_version;
    public byte flags;
    public byte[] reserved;
    public int message_size;

    public Header() {
    }

    public Header(byte[] magic, Version bidiriop_version, byte flags, byte[] reserved, int message_size) {
        this.magic = magic;
        this.bidiriop_version = bidiriop_version;
        this.flags = flags;
        this.reserved = reserved;
        this.message_size = message_size;
    }
}
