/*
 * Converts between tagged IOR profiles and a plain record of version, host, port and key, and lets
 * the IIOP classes collect and compare the profiles they handle.
 */
package com.veltania.OCI.IIOP;

import com.veltania.CORBA.InputStream;
import com.veltania.CORBA.OutputStream;
import com.veltania.OCI.Buffer;

import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedProfile;

//
// The IIOP 1.0 profile body: an encapsulation of the GIOP version, the
// host, the port and the object key.
//
final class Profile {
    byte major;
    byte minor;
    String host;
    int port;
    byte[] key;

    Profile(byte major, byte minor, String host, int port, byte[] key) {
        this.major = major;
        this.minor = minor;
        this.host = host;
        this.port = port;
        this.key = key;
    }

    /**
     * Reads the fields in exactly the order toTaggedProfile writes them, so the two methods must
     * change together.
     */
    Profile(TaggedProfile profile) {
        InputStream in = new InputStream(new Buffer(profile.profile_data, profile.profile_data.length));
        in._OB_readEndian();
        major = in.read_octet();
        minor = in.read_octet();
        host = in.read_string();
        // Masks the value to unsigned 16 bits, so a read value of -1 gives port 65535.
        port = in.read_ushort() & 0xffff;
        // The key length read from the stream sets the array size before the octets are read.
        key = new byte[in.read_ulong()];
        in.read_octet_array(key, 0, key.length);
    }

    TaggedProfile toTaggedProfile() {
        Buffer buf = new Buffer();
        OutputStream out = new OutputStream(buf);
        out._OB_writeEndian();
        out.write_octet(major);
        out.write_octet(minor);
        out.write_string(host);
        // The cast keeps the low 16 bits: 65535 goes out as (short)-1 and reads back as 65535.
        out.write_ushort((short)port);
        out.write_ulong(key.length);
        out.write_octet_array(key, 0, key.length);
        // Trims to the written length, because the buffer's array can be longer than its content.
        return new TaggedProfile(TAG_INTERNET_IOP.value, java.util.Arrays.copyOf(buf.data(), buf.length()));
    }

    static java.util.Vector all(org.omg.IOP.IOR ior) {
        java.util.Vector v = new java.util.Vector();
        for (int i = 0; i < ior.profiles.length; i++) {
            // Skips profiles with other tags, so the vector keeps IIOP profiles in IOR order and
            // may be empty.
            if (ior.profiles[i].tag == TAG_INTERNET_IOP.value) {
                v.addElement(new Profile(ior.profiles[i]));
            }
        }
        return v;
    }

    /**
     * Only the host string and port count; the version and key are ignored.
     */
    boolean sameEndpoint(Profile p) {
        return host.equals(p.host) && port == p.port;
    }
}
