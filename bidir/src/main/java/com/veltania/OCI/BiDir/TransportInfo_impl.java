/*
 * Describes one BiDir transport for OCI: its id and tag, the connector or acceptor info it came
 * from, and a text built from the ActiveTransport's peers and the underlying transport's own
 * description. Close callbacks are kept in registration order, and a callback registered twice is
 * kept once.
 */
package com.veltania.OCI.BiDir;

import com.veltania.CORBA.LocalObject;
import com.veltania.OCI.CloseCB;

import java.util.Vector;

public class TransportInfo_impl extends LocalObject implements TransportInfo {
    private int id_;
    private int tag_;
    private ActiveTransport transport_;
    private com.veltania.OCI.ConnectorInfo connectorInfo_;
    private com.veltania.OCI.AcceptorInfo acceptorInfo_;
    private Vector closeCBVec_ = new Vector();

    public int id() {
        return id_;
    }

    public int tag() {
        return tag_;
    }

    public com.veltania.OCI.ConnectorInfo connector_info() {
        return connectorInfo_;
    }

    public com.veltania.OCI.AcceptorInfo acceptor_info() {
        return acceptorInfo_;
    }

    /**
     * The first three lines give the type and both peers, and the underlying transport's
     * description starts on the fourth.
     */
    public String describe() {
        return "BiDirIOP Transport\nlocal peer: " + transport_.localPeer() + "\nremote peer: " + transport_.remotePeer()
            + '\n' + transport_.info().describe();
    }

    public synchronized void add_close_cb(CloseCB cb) {
        if (!closeCBVec_.contains(cb)) {
            closeCBVec_.addElement(cb);
        }
    }

    public synchronized void remove_close_cb(CloseCB cb) {
        closeCBVec_.removeElement(cb);
    }

    TransportInfo_impl(int id, int tag, ActiveTransport transport, com.veltania.OCI.ConnectorInfo connectorInfo,
                       com.veltania.OCI.AcceptorInfo acceptorInfo) {
        id_ = id;
        tag_ = tag;
        transport_ = transport;
        connectorInfo_ = connectorInfo;
        acceptorInfo_ = acceptorInfo;
    }

    /**
     * Runs each callback under this object's lock, so add_close_cb and remove_close_cb from other
     * threads wait until all callbacks have run.
     */
    synchronized void _OB_callCloseCB() {
        for (int i = 0; i < closeCBVec_.size(); i++) {
            ((CloseCB)closeCBVec_.elementAt(i)).close_cb(this);
        }
    }
}
