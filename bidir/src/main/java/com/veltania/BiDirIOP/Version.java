/*
 * Holds a major and minor version as two octets, as the helpers marshal them.
 */
package com.veltania.BiDirIOP;

import org.omg.CORBA.portable.IDLEntity;

public final class Version implements IDLEntity {
    public byte major;
    public byte minor;

    public Version() {
    }

    public Version(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }
}
