package com.veltania.OCI.BiDir;

import com.veltania.OCI.Acceptor;
import com.veltania.OCI.Connector;
import com.veltania.OCI.Transport;

import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

//
// Keeps the ActiveTransports of one BiDir plug-in and observes them.
//
public class TransportManager implements TransportObserver {
    private int id_;
    private int tag_;
    private String peer_;
    private CallbackAcceptor_impl callbackAcceptor_;
    private Vector transports_ = new Vector();

    public TransportManager(int id, int tag, String peer) {
        id_ = id;
        tag_ = tag;
        peer_ = peer;
    }

    public int id() {
        return id_;
    }

    public int tag() {
        return tag_;
    }

    public String peer() {
        return peer_;
    }

    void setCallbackAcceptor(CallbackAcceptor_impl acceptor) {
        callbackAcceptor_ = acceptor;
    }

    Transport addOutgoingTransport(Connector connector, String remotePeer, Transport delegate) {
        ActiveTransport transport = new ActiveTransport(peer_, remotePeer, this, delegate);
        transports_.addElement(transport);
        // The local peer id is the first data sent, because the other side's receiveRemotePeerId()
        // reads it before anything else.
        transport.sendLocalPeerId();
        return new Transport_impl(id_, tag_, transport, connector.get_info(), null);
    }

    /**
     * The transport is listed only after the remote peer id has arrived, so callbackTransport()
     * never sees an incoming transport without a peer. On failure it is closed and not listed.
     */
    Transport addIncomingTransport(Acceptor acceptor, Transport delegate) {
        ActiveTransport transport = new ActiveTransport(peer_, this, delegate);
        try {
            transport.receiveRemotePeerId();
        } catch (SystemException ex) {
            // Such as the BOA's connect_self(), which sends nothing.
            transport.close(false);
            throw ex;
        }
        transports_.addElement(transport);
        return new Transport_impl(id_, tag_, transport, null, acceptor.get_info());
    }

    // Our callbacks to a peer go over the connection on which it called us.
    synchronized Transport callbackTransport(Connector connector, String remotePeer) {
        for (int i = 0; i < transports_.size(); i++) {
            ActiveTransport transport = (ActiveTransport)transports_.elementAt(i);
            if (transport.type() == ActiveTransport.Incoming && remotePeer.equals(transport.remotePeer())) {
                return new CallbackTransport_impl(id_, tag_, transport, connector);
            }
        }
        throw new COMM_FAILURE("BiDir: no connection from peer `" + remotePeer + "'", 0, CompletionStatus.COMPLETED_NO);
    }

    // Callback messages on an outgoing transport are requests from the peer;
    // on an incoming one they are replies, read by the callback transport
    // that sent the requests.
    public void callbackConnection(ActiveTransport transport) {
        // callbackAcceptor_ is read once, so a concurrent close() cannot clear it between the
        // check and the call.
        CallbackAcceptor_impl acceptor = callbackAcceptor_;
        if (transport.type() == ActiveTransport.Outgoing && acceptor != null) {
            acceptor._OB_connect(new CallbackTransport_impl(id_, tag_, transport, acceptor));
        }
    }

    /**
     * A removed transport is no longer chosen by callbackTransport().
     */
    public synchronized void shutdown(ActiveTransport transport) {
        transports_.removeElement(transport);
    }
}
