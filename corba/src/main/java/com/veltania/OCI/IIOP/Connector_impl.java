/*
 * Turns one decoded profile into outgoing TCP transports and runs its connect callbacks on each
 * transport it opens. It compares itself with other connectors by endpoint alone.
 */
package com.veltania.OCI.IIOP;

import com.veltania.OCI.ConnectCB;
import com.veltania.OCI.Connector;
import com.veltania.OCI.ConnectorInfo;
import com.veltania.OCI.Transport;

import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.IOP.TAG_INTERNET_IOP;

//
// Connects to the endpoint of one IIOP profile. It is its own info.
//
final class Connector_impl extends com.veltania.CORBA.LocalObject implements Connector, ConnectorInfo {
    /**
     * Only the host and port of this profile are used.
     */
    private Profile profile_;
    private Vector connectCBVec_;

    Connector_impl(Profile profile, Vector cbs) {
        profile_ = profile;
        // Copies the factory's list, so later changes on either side do not reach the other.
        connectCBVec_ = new Vector(cbs);
    }

    public int id() {
        return 0;
    }

    public int tag() {
        return TAG_INTERNET_IOP.value;
    }

    public String describe() {
        return "IIOP Connector\nremote address: " + profile_.host + ":" + profile_.port;
    }

    public synchronized void add_connect_cb(ConnectCB cb) {
        if (!connectCBVec_.contains(cb)) {
            connectCBVec_.addElement(cb);
        }
    }

    public synchronized void remove_connect_cb(ConnectCB cb) {
        connectCBVec_.removeElement(cb);
    }

    public ConnectorInfo get_info() {
        return this;
    }

    public Transport connect() {
        Transport_impl transport;
        try {
            // Marks this connector as the creator; the acceptor info stays null.
            transport = new Transport_impl(new java.net.Socket(profile_.host, profile_.port), this, null);
        } catch (java.io.IOException ex) {
            // Uses COMPLETED_NO because no connection means no request bytes were sent.
            throw new COMM_FAILURE(ex.toString(), 0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        // Holding the lock stops add and remove from changing the list during the loop.
        synchronized (this) {
            for (int i = 0; i < connectCBVec_.size(); i++) {
                ((ConnectCB)connectCBVec_.elementAt(i)).connect_cb(transport);
            }
        }
        return transport;
    }

    public byte[] extract_key(org.omg.IOP.IOR ior) {
        Vector profiles = Profile.all(ior);
        // Uses the first IIOP profile of the given IOR, not this connector's profile, and returns
        // null if the IOR has none.
        return profiles.isEmpty() ? null : ((Profile)profiles.firstElement()).key;
    }

    public boolean equal(Connector connector) {
        return connector instanceof Connector_impl && profile_.sameEndpoint(((Connector_impl)connector).profile_);
    }
}
