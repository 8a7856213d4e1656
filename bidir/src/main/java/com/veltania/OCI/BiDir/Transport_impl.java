/*
 * Forwards each OCI transport call to the shared ActiveTransport with the callback flag false, so
 * it reads and writes only the non-callback stream. It keeps one TransportInfo, created with the
 * connector or acceptor info that the TransportManager passes in. handle is unsupported and throws
 * NO_IMPLEMENT.
 */
package com.veltania.OCI.BiDir;

import com.veltania.CORBA.LocalObject;
import com.veltania.OCI.Buffer;
import com.veltania.OCI.Transport;

import org.omg.CORBA.NO_IMPLEMENT;

//
// The requests and replies of a connection: the non-callback stream of an
// ActiveTransport.
//
public class Transport_impl extends LocalObject implements Transport {
    private int id_;
    private int tag_;
    private ActiveTransport transport_;
    private TransportInfo_impl info_;

    public int id() {
        return id_;
    }

    public int tag() {
        return tag_;
    }

    public int handle() {
        throw new NO_IMPLEMENT();
    }

    /**
     * The close callbacks run before the ActiveTransport is closed; shutdown runs none of them.
     */
    public void close() {
        info_._OB_callCloseCB();
        transport_.close(false);
    }

    public void shutdown() {
        transport_.shutdown(false);
    }

    public void receive(Buffer buffer, boolean block) {
        transport_.receive(buffer, block, false, null);
    }

    public boolean receive_detect(Buffer buffer, boolean block) {
        return transport_.receiveDetect(buffer, block, false, null);
    }

    public void receive_timeout(Buffer buffer, int timeout) {
        transport_.receiveTimeout(buffer, timeout, false, null);
    }

    public void send(Buffer buffer, boolean block) {
        transport_.send(buffer, block, false);
    }

    public boolean send_detect(Buffer buffer, boolean block) {
        return transport_.sendDetect(buffer, block, false);
    }

    public void send_timeout(Buffer buffer, int timeout) {
        transport_.sendTimeout(buffer, timeout, false);
    }

    public com.veltania.OCI.TransportInfo get_info() {
        return info_;
    }

    /**
     * TransportManager gives an outgoing transport connector info and null acceptor info, and an
     * incoming one the reverse.
     */
    Transport_impl(int id, int tag, ActiveTransport transport, com.veltania.OCI.ConnectorInfo connectorInfo,
                   com.veltania.OCI.AcceptorInfo acceptorInfo) {
        id_ = id;
        tag_ = tag;
        transport_ = transport;
        info_ = new TransportInfo_impl(id, tag, transport, connectorInfo, acceptorInfo);
    }
}
