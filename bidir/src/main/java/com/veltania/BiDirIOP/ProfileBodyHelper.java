/*
 * Marshals the body of a BiDir profile in a fixed order that write must mirror exactly: the BiDir
 * and GIOP versions, the peer name, the object key, the tagged components and the nested tagged
 * profiles. object_key and profiles each go out as a ulong count followed by their elements. The
 * components use the standard IOP sequence helper, which carries its own count.
 */
package com.veltania.BiDirIOP;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TaggedComponentSeqHelper;
import org.omg.IOP.TaggedProfile;
import org.omg.IOP.TaggedProfileHelper;

public final class ProfileBodyHelper {
    public static ProfileBody read(InputStream in) {
        ProfileBody val = new ProfileBody();
        val.bidiriop_version = new Version(in.read_octet(), in.read_octet());
        val.giop_version = new Version(in.read_octet(), in.read_octet());
        val.peer = in.read_string();
        val.object_key = new byte[in.read_ulong()];
        in.read_octet_array(val.object_key, 0, val.object_key.length);
        val.components = TaggedComponentSeqHelper.read(in);
        val.profiles = new TaggedProfile[in.read_ulong()];
        for (int i = 0; i < val.profiles.length; i++) {
            val.profiles[i] = TaggedProfileHelper.read(in);
        }
        return val;
    }

    public static void write(OutputStream out, ProfileBody val) {
        out.write_octet(val.bidiriop_version.major);
        out.write_octet(val.bidiriop_version.minor);
        out.write_octet(val.giop_version.major);
        out.write_octet(val.giop_version.minor);
        out.write_string(val.peer);
        // The length is written by hand before the octets because write_octet_array emits no count
        // of its own.
        out.write_ulong(val.object_key.length);
        out.write_octet_array(val.object_key, 0, val.object_key.length);
        TaggedComponentSeqHelper.write(out, val.components);
        out.write_ulong(val.profiles.length);
        for (int i = 0; i < val.profiles.length; i++) {
            TaggedProfileHelper.write(out, val.profiles[i]);
        }
    }
}
