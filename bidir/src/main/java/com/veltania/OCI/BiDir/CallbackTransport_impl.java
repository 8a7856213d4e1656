/*
 * Presents one shared ActiveTransport as an OCI Transport by passing each send and receive call
 * through to it. At construction it builds a CallbackTransportInfo_impl from that transport's
 * local peer, remote peer and info. A shutdown_ flag, set by close or shutdown, gates only the
 * receive calls; the send calls forward without checking it. The object also answers isShutdown
 * from that flag and hands itself to the transport's receive calls.
 */
package com.veltania.OCI.BiDir;

import com.veltania.CORBA.LocalObject;
import com.veltania.OB.MinorCodes;
import com.veltania.OCI.Acceptor;
import com.veltania.OCI.Buffer;
import com.veltania.OCI.Connector;
import com.veltania.OCI.Transport;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

public class CallbackTransport_impl
    extends LocalObject
    implements Transport, ShutdownStatus
{
    private int id_;
    private int tag_;
    private ActiveTransport transport_;
    private CallbackTransportInfo_impl info_;
    /**
     * Starts false and is only ever set to true; once set, receive throws, receive_detect returns
     * false and receive_timeout returns without reading.
     */
    private boolean shutdown_;

    //
    // Transport
    //
    
    public int id()
    {
        return id_;
    }

    public int tag()
    {
        return tag_;
    }

    public int handle()
    {
        throw new NO_IMPLEMENT();
    }

    public void close()
    {
        // The flag is set before the close callbacks run and the transport closes, so a receive
        // call arriving during or after close sees the transport as shut down.
        shutdown_ = true;
        info_._OB_callCloseCB(info_);
        transport_.close(true);
    }

    public void shutdown()
    {
        shutdown_ = true;
        transport_.shutdown(true);
    }

    public void receive(Buffer buffer, boolean wait)
    {
        if(shutdown_)
        {
            // COMPLETED_NO tells the caller that nothing was read from the transport.
            throw new COMM_FAILURE(MinorCodes
                                   .describeCommFailure(
                                       1330577409),
                                   1330577409,
                                   CompletionStatus.COMPLETED_NO);
        }
        transport_.receive(buffer, wait, true, this);
    }

    public boolean receive_detect(Buffer buffer, boolean wait)
    {
        if(shutdown_)
        {
            return false;
        }
        return transport_.receiveDetect(buffer, wait, true, this);
    }

    public void receive_timeout(Buffer buffer, int timeout)
    {
        if(shutdown_)
        {
            return;
        }
        transport_.receiveTimeout(buffer, timeout, true, this);
    }

    public void send(Buffer buffer, boolean wait)
    {
        transport_.send(buffer, wait, true);
    }

    public boolean send_detect(Buffer buffer, boolean wait)
    {
        return transport_.sendDetect(buffer, wait, true);
    }

    public void send_timeout(Buffer buffer, int timeout)
    {
        transport_.sendTimeout(buffer, timeout, true);
    }

    public com.veltania.OCI.TransportInfo get_info()
    {
        return info_;
    }

    //
    // ShutdownStatus
    //
    public boolean isShutdown()
    {
        return shutdown_;
    }

    //
    // Package protected operations
    //

    CallbackTransport_impl(
        int id,
        int tag,
        ActiveTransport transport,
        Connector delegate)
    {
        id_ = id;
        tag_ = tag;
        transport_ = transport;
        shutdown_ = false;
        // The two constructors differ only in whether the info's delegate is a Connector or an
        // Acceptor; the peers and info are read from the transport once, here.
        info_ = new CallbackTransportInfo_impl(
            id_,
            tag_,
            transport_.localPeer(),
            transport_.remotePeer(),
            delegate,
            transport_.info());
    }

    CallbackTransport_impl(
        int id,
        int tag,
        ActiveTransport transport,
        Acceptor delegate)
    {
        id_ = id;
        tag_ = tag;
        transport_ = transport;
        shutdown_ = false;
        info_ = new CallbackTransportInfo_impl(
            id_,
            tag_,
            transport_.localPeer(),
            transport_.remotePeer(),
            delegate,
            transport_.info());
    }
}
