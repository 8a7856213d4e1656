/*
 * Acceptor that wraps a delegate acceptor so that its connections and profiles travel as BiDir.
 * Accepted connections are registered with the shared transport manager before accept callbacks
 * fire. add_profiles nests the delegate's profiles inside one BiDir profile that carries the local
 * peer. get_local_profiles reverses this: it decodes BiDir profiles, keeps those for the local
 * peer and lets the delegate judge the nested ones.
 */
package com.veltania.OCI.BiDir;

import com.veltania.BiDirIOP.ProfileBody;
import com.veltania.BiDirIOP.ProfileBodyHelper;
import com.veltania.BiDirIOP.Version;
import com.veltania.CORBA.InputStream;
import com.veltania.CORBA.OutputStream;
import com.veltania.OCI.Acceptor;
import com.veltania.OCI.Buffer;
import com.veltania.OCI.ProfileInfo;
import com.veltania.OCI.Transport;

import java.util.Vector;

import org.omg.IOP.IOR;
import org.omg.IOP.IORHolder;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;

public class Acceptor_impl extends com.veltania.CORBA.LocalObject implements Acceptor {
    public int id() {
        return transportManager_.id();
    }

    public int tag() {
        return transportManager_.tag();
    }

    public int handle() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void close() {
        delegate_.close();
    }

    public void listen() {
    }

    /**
     * A null from the delegate, as when a non-blocking accept finds nothing waiting, is returned
     * as null without touching the transport manager or the callbacks.
     */
    public Transport accept(boolean blocking) {
        Transport delegate = delegate_.accept(blocking);
        Transport transport = null;
        if(delegate != null) {
            transport = transportManager_.addIncomingTransport(this, delegate);
            com.veltania.OCI.TransportInfo tinfo = transport.get_info();
            // If any accept callback throws a SystemException, the newly registered transport is
            // closed and the exception rethrown, so the caller never receives a transport the
            // callbacks refused.
            try {
                info_._OB_callAcceptCB(tinfo);
            } catch(org.omg.CORBA.SystemException ex) {
                transport.close();
                throw ex;
            }
        }
        return transport;
    }

    public Transport connect_self() {
        return delegate_.connect_self();
    }

    /**
     * Appends exactly one BiDir profile to ior and leaves its existing profiles in place. The
     * delegate's profiles are not added to ior directly, only inside the BiDir body.
     */
    public void add_profiles(ProfileInfo pinfo, IORHolder ior) {
        //
        // First, get the profiles from the delegate acceptor
        //
        IOR delegateIOR = new IOR();
        delegateIOR.type_id = ior.value.type_id;
        // The delegate writes into an empty IOR with the same type id, so its profiles array
        // afterwards holds only what the delegate added.
        delegateIOR.profiles = new TaggedProfile[0];
        IORHolder delegateIORH = new IORHolder(delegateIOR);
        delegate_.add_profiles(pinfo, delegateIORH);

        //
        // Create a BiDirIOP profile body
        //
        ProfileBody profileBody = new ProfileBody();
        profileBody.bidiriop_version = new Version((byte)1, (byte)0);
        profileBody.giop_version = new Version(pinfo.major, pinfo.minor);
        profileBody.peer = transportManager_.peer();
        profileBody.object_key = pinfo.key;
        profileBody.components = new TaggedComponent[0];
        profileBody.profiles = delegateIORH.value.profiles;

        //
        // Add the profile body to the given IOR
        //
        int length = ior.value.profiles.length + 1;
        TaggedProfile[] profiles = new TaggedProfile[length];
        System.arraycopy(ior.value.profiles, 0, profiles, 0, ior.value.profiles.length);
        ior.value.profiles = profiles;

        ior.value.profiles[length - 1] = new TaggedProfile();
        ior.value.profiles[length - 1].tag = tag();
        Buffer buffer = new Buffer();
        OutputStream out = new OutputStream(buffer);
        // The body is an encapsulation: the byte-order marker comes first so get_local_profiles
        // can read it back with _OB_readEndian before the body.
        out._OB_writeEndian();
        ProfileBodyHelper.write(out, profileBody);
        ior.value.profiles[length - 1].profile_data = new byte[buffer.length()];
        System.arraycopy(buffer.data(), 0, ior.value.profiles[length - 1].profile_data, 0, buffer.length());
    }

    public ProfileInfo[] get_local_profiles(IOR ior) {
        //
        // Go through all profiles to find the BiDir ones
        //
        Vector pinfos = new Vector();
        for(int i = 0; i < ior.profiles.length; ++i) {
            // Profiles with any other tag are skipped. A BiDir profile is decoded the same way
            // add_profiles encoded it, byte order first.
            if(ior.profiles[i].tag == tag()) {
                //
                // We found a BiDir profile. Open a stream and read
                // the profile body
                //
                Buffer buffer = new Buffer(ior.profiles[i].profile_data, ior.profiles[i].profile_data.length);
                InputStream in = new InputStream(buffer, 0, false);
                in._OB_readEndian();
                ProfileBody profileBody = ProfileBodyHelper.read(in);

                //
                // Only proceed if this is really a local profile
                //
                if(profileBody.peer.equals(transportManager_.peer())) {
                    if(profileBody.profiles.length > 0) {
                        //
                        // Create a temporary IOR with the data from the
                        // profile body
                        //
                        IOR delegateIOR = new IOR();
                        delegateIOR.type_id = ior.type_id;
                        delegateIOR.profiles = profileBody.profiles;

                        //
                        // Ask the delegate to have a look at this IOR
                        //
                        ProfileInfo[] delegatePInfos = delegate_.get_local_profiles(delegateIOR);

                        //
                        // Fake the components into one ProfileInfo
                        //
                        if(delegatePInfos.length > 0) {
                            // Example: delegate infos carrying one and two components yield a
                            // single ProfileInfo with three, in delegate order. The key and GIOP
                            // version come from the BiDir body, not from the delegate. If the
                            // delegate finds nothing, no entry is added.
                            Vector comps = new Vector();
                            for(int j = 0; j < delegatePInfos.length; ++j) {
                                for(int k = 0; k < delegatePInfos[j].components.length; ++k) {
                                    comps.addElement(delegatePInfos[j].components[k]);
                                }
                            }

                            ProfileInfo pinfo = new ProfileInfo();
                            pinfo.major = profileBody.giop_version.major;
                            pinfo.minor = profileBody.giop_version.minor;
                            pinfo.key = profileBody.object_key;
                            pinfo.components = new TaggedComponent[comps.size()];
                            comps.copyInto(pinfo.components);
                            pinfos.addElement(pinfo);
                        }
                    }
                }
            }
        }

        // Yields an empty array when no local BiDir profile is found.
        ProfileInfo[] result = new ProfileInfo[pinfos.size()];
        pinfos.copyInto(result);
        return result;
    }

    public com.veltania.OCI.AcceptorInfo get_info() {
        return info_;
    }

    /**
     * The delegate must be non-null. Its info is wrapped together with the transport manager's id,
     * tag and peer, and that peer becomes the info's local peer.
     */
    Acceptor_impl(TransportManager transportManager, 
                  Acceptor delegate) {
        transportManager_ = transportManager;
        delegate_ = delegate;

        //
        // Create AcceptorInfo
        //
        com.veltania.OCI.AcceptorInfo delegateInfo = delegate_.get_info();
        info_ = new AcceptorInfo_impl(transportManager_.id(),
                                      transportManager_.tag(),
                                      transportManager_.peer(),
                                      delegateInfo);
    }

    private TransportManager transportManager_;
    private Acceptor delegate_;
    private AcceptorInfo_impl info_;
}
