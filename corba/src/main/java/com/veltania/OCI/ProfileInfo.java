/*
 * Holds what one profile is built from: an object key, major and minor version bytes, and tagged
 * components. GIOPTest passes one to an acceptor's add_profiles with version 1.0 and no
 * components.
 */
package com.veltania.OCI;

public final class ProfileInfo implements org.omg.CORBA.portable.IDLEntity {
    public byte[] key;
    public byte major;
    public byte minor;
    public org.omg.IOP.TaggedComponent[] components;

    public ProfileInfo() {
    }

    public ProfileInfo(byte[] key, byte major, byte minor, org.omg.IOP.TaggedComponent[] components) {
        this.key = key;
        this.major = major;
        this.minor = minor;
        this.components = components;
    }
}
