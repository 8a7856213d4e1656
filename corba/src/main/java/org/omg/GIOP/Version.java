/*
 * A GIOP version as major and minor bytes, for example 1 and 0 for version 1.0.
 */
package org.omg.GIOP;

public final class Version implements org.omg.CORBA.portable.IDLEntity {
    public byte major;
    public byte minor;

    public Version() {
    }

    public Version(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }
}
