/*
 * Binds a server socket at construction and turns each accepted socket into a Transport_impl,
 * running the accept callbacks before handing it out. It also writes its address into IOR profiles
 * and recognises profiles that point back to it, in both cases using the real bound port.
 */
package com.veltania.OCI.IIOP;

import com.veltania.OCI.AcceptCB;
import com.veltania.OCI.Acceptor;
import com.veltania.OCI.AcceptorInfo;
import com.veltania.OCI.ProfileInfo;
import com.veltania.OCI.Transport;

import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHolder;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedProfile;

//
// Accepts TCP connections on one host and port. It is its own info.
//
final class Acceptor_impl extends com.veltania.CORBA.LocalObject implements Acceptor, AcceptorInfo {
    /**
     * The host as the caller gave it; it is copied into new profiles and compared as a string.
     */
    private String host_;
    private java.net.ServerSocket socket_;
    /**
     * Accept callbacks without duplicates, read and changed under this object's lock.
     */
    private Vector acceptCBVec_ = new Vector();

    Acceptor_impl(String host, int port) {
        host_ = host;
        try {
            // Uses a backlog of 50 on the address the host name resolves to; port 0 lets the
            // system choose.
            socket_ = new java.net.ServerSocket(port, 50, java.net.InetAddress.getByName(host));
        } catch (java.io.IOException ex) {
            // An unknown host and a bind error both become COMM_FAILURE carrying the cause's text.
            throw new COMM_FAILURE(ex.toString());
        }
    }

    public int id() {
        return 0;
    }

    public int tag() {
        return TAG_INTERNET_IOP.value;
    }

    public int handle() {
        throw new NO_IMPLEMENT();
    }

    public String describe() {
        return "IIOP Acceptor\nlocal address: " + host_ + ":" + socket_.getLocalPort();
    }

    public synchronized void add_accept_cb(AcceptCB cb) {
        if (!acceptCBVec_.contains(cb)) {
            acceptCBVec_.addElement(cb);
        }
    }

    public synchronized void remove_accept_cb(AcceptCB cb) {
        acceptCBVec_.removeElement(cb);
    }

    public AcceptorInfo get_info() {
        return this;
    }

    public void close() {
        try {
            socket_.close();
        } catch (java.io.IOException ex) {
        }
    }

    public void listen() {
    }

    public Transport accept(boolean block) {
        Transport_impl transport;
        try {
            // A timeout of 0 waits without limit; non-blocking mode waits 1 ms and returns null if
            // nobody connects.
            socket_.setSoTimeout(block ? 0 : 1);
            // An incoming transport records this acceptor and no connector.
            transport = new Transport_impl(socket_.accept(), null, this);
        } catch (java.net.SocketTimeoutException ex) {
            return null;
        } catch (java.io.IOException ex) {
            throw new COMM_FAILURE(ex.toString());
        }
        try {
            synchronized (this) {
                for (int i = 0; i < acceptCBVec_.size(); i++) {
                    ((AcceptCB)acceptCBVec_.elementAt(i)).accept_cb(transport);
                }
            }
        } catch (org.omg.CORBA.SystemException ex) {
            // The caller never receives this transport, so it is closed here before the exception
            // is rethrown.
            transport.close();
            throw ex;
        }
        return transport;
    }

    public Transport connect_self() {
        try {
            // The resulting transport records neither a connector nor an acceptor.
            return new Transport_impl(new java.net.Socket(host_, socket_.getLocalPort()), null, null);
        } catch (java.io.IOException ex) {
            throw new COMM_FAILURE(ex.toString());
        }
    }

    public void add_profiles(ProfileInfo info, IORHolder ior) {
        // Copies the profiles one slot longer and stores them back in the holder, so the caller's
        // IOR gains one IIOP profile at the end.
        TaggedProfile[] profiles = java.util.Arrays.copyOf(ior.value.profiles, ior.value.profiles.length + 1);
        profiles[profiles.length - 1] =
            new Profile(info.major, info.minor, host_, socket_.getLocalPort(), info.key).toTaggedProfile();
        ior.value.profiles = profiles;
    }

    public ProfileInfo[] get_local_profiles(IOR ior) {
        Vector profiles = Profile.all(ior);
        Vector result = new Vector();
        for (int i = 0; i < profiles.size(); i++) {
            Profile p = (Profile)profiles.elementAt(i);
            if (p.host.equals(host_) && p.port == socket_.getLocalPort()) {
                result.addElement(new ProfileInfo(p.key, p.major, p.minor, new org.omg.IOP.TaggedComponent[0]));
            }
        }
        ProfileInfo[] infos = new ProfileInfo[result.size()];
        result.copyInto(infos);
        return infos;
    }
}
