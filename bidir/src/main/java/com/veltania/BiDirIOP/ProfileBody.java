/*
 * Plain IDL struct for a BiDirIOP profile body: the versions, the owning peer, the object key,
 * tagged components, and the delegate transport's own profiles nested inside.
 */
package com.veltania.BiDirIOP;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;

public final class ProfileBody implements IDLEntity {
    public Version bidiriop_version;
    public Version giop_version;
    public String peer;
    public byte[] object_key;
    public TaggedComponent[] components;
    /**
     * Acceptor_impl fills this with the delegate acceptor's profiles and hands them back to that
     * delegate when decoding.
     */
    public TaggedProfile[] profiles;

    public ProfileBody() {
    }

    public ProfileBody(Version bidiriop_version, Version giop_version, String peer, byte[] object_key, TaggedComponent[] components, TaggedProfile[] profiles) {
        this.bidiriop_version = bidiriop_version;
        this.giop_version = giop_version;
        this.peer = peer;
        this.object_key = object_key;
        this.components = components;
        this.profiles = profiles;
    }
}
