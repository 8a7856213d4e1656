/*
 * Creates one connector for each IIOP profile of an IOR and decides whether two IORs name the same
 * endpoints and keys. Each connector starts with a copy of the connect callbacks registered at
 * that moment.
 */
package com.veltania.OCI.IIOP;

import com.veltania.OCI.ConFactoryInfo;
import com.veltania.OCI.ConnectCB;
import com.veltania.OCI.Connector;

import java.util.Vector;

import org.omg.IOP.IOR;
import org.omg.IOP.TAG_INTERNET_IOP;

//
// The TCP connector factory, plug-in id 0. It is its own info.
//
public final class ConFactory_impl extends com.veltania.CORBA.LocalObject implements com.veltania.OCI.ConFactory, ConFactoryInfo {
    /**
     * Connect callbacks without duplicates, changed and copied only under this object's lock.
     */
    private Vector connectCBVec_ = new Vector();

    public int id() {
        return 0;
    }

    public int tag() {
        return TAG_INTERNET_IOP.value;
    }

    public String describe() {
        return "IIOP Connector Factory";
    }

    public synchronized void add_connect_cb(ConnectCB cb) {
        if (!connectCBVec_.contains(cb)) {
            connectCBVec_.addElement(cb);
        }
    }

    public synchronized void remove_connect_cb(ConnectCB cb) {
        connectCBVec_.removeElement(cb);
    }

    public ConFactoryInfo get_info() {
        return this;
    }

    /**
     * Synchronized because each Connector_impl constructor copies connectCBVec_. Profiles with
     * other tags yield no connector, so the array can be empty.
     */
    public synchronized Connector[] create_connectors(IOR ior, org.omg.CORBA.Policy[] policies) {
        Vector profiles = Profile.all(ior);
        Connector[] result = new Connector[profiles.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Connector_impl((Profile)profiles.elementAt(i), connectCBVec_);
        }
        return result;
    }

    public boolean equivalent(IOR ior1, IOR ior2) {
        Vector p1 = Profile.all(ior1);
        Vector p2 = Profile.all(ior2);
        // IORs with different numbers of IIOP profiles never match; otherwise the profiles are
        // compared pairwise in IOR order.
        if (p1.size() != p2.size()) {
            return false;
        }
        for (int i = 0; i < p1.size(); i++) {
            Profile a = (Profile)p1.elementAt(i);
            Profile b = (Profile)p2.elementAt(i);
            // The host string, port and key bytes must match; the version octets are not compared.
            if (!a.sameEndpoint(b) || !java.util.Arrays.equals(a.key, b.key)) {
                return false;
            }
        }
        return true;
    }

    public int hash(IOR ior, int maximum) {
        int h = 0;
        for (int i = 0; i < ior.profiles.length; i++) {
            h = 31 * h + java.util.Arrays.hashCode(ior.profiles[i].profile_data);
        }
        // Treats h as unsigned and reduces it into 0..maximum; for example, h = -1 with maximum 9
        // gives 4294967295 % 10 = 5.
        return (int)((h & 0xffffffffL) % ((maximum & 0xffffffffL) + 1));
    }
}
