/*
 * Wraps one connected socket as a transport. receive fills a Buffer from its position toward its
 * length, send drains it, and close runs the close callbacks once before releasing the socket. The
 * connector or acceptor that created the transport is recorded, and the other info is null; both
 * are null for an acceptor's connect_self.
 */
package com.veltania.OCI.IIOP;

import com.veltania.OCI.AcceptorInfo;
import com.veltania.OCI.Buffer;
import com.veltania.OCI.CloseCB;
import com.veltania.OCI.ConnectorInfo;
import com.veltania.OCI.Transport;
import com.veltania.OCI.TransportInfo;

import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.IOP.TAG_INTERNET_IOP;

//
// One TCP connection. It is its own info.
//
final class Transport_impl extends com.veltania.CORBA.LocalObject implements Transport, TransportInfo {
    private java.net.Socket socket_;
    /**
     * The connector that opened this transport, or null.
     */
    private ConnectorInfo connectorInfo_;
    /**
     * The acceptor that accepted this transport, or null.
     */
    private AcceptorInfo acceptorInfo_;
    /**
     * Close callbacks without duplicates, guarded by this object's lock.
     */
    private Vector closeCBVec_ = new Vector();
    /**
     * Set by the first close, so callbacks and the socket close run only once.
     */
    private boolean closed_;

    Transport_impl(java.net.Socket socket, ConnectorInfo connectorInfo, AcceptorInfo acceptorInfo) {
        socket_ = socket;
        connectorInfo_ = connectorInfo;
        acceptorInfo_ = acceptorInfo;
        try {
            // Turns off Nagle batching so small writes go out at once; a failure to set the option
            // is ignored.
            socket_.setTcpNoDelay(true);
        } catch (java.io.IOException ex) {
        }
    }

    private static COMM_FAILURE failure(Exception ex) {
        // Uses COMPLETED_MAYBE because part of the exchange may already have happened when the
        // socket failed.
        return new COMM_FAILURE(ex.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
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

    public ConnectorInfo connector_info() {
        return connectorInfo_;
    }

    public AcceptorInfo acceptor_info() {
        return acceptorInfo_;
    }

    public String describe() {
        // Shows numeric addresses from the socket rather than host names.
        return "IIOP Transport\nlocal address: " + socket_.getLocalAddress().getHostAddress() + ":"
            + socket_.getLocalPort() + "\nremote address: " + socket_.getInetAddress().getHostAddress() + ":"
            + socket_.getPort();
    }

    public synchronized void add_close_cb(CloseCB cb) {
        if (!closeCBVec_.contains(cb)) {
            closeCBVec_.addElement(cb);
        }
    }

    public synchronized void remove_close_cb(CloseCB cb) {
        closeCBVec_.removeElement(cb);
    }

    public synchronized void close() {
        // Repeated calls return here, so neither the callbacks nor the socket close run twice.
        if (closed_) {
            return;
        }
        closed_ = true;
        // The callbacks run under the lock while the socket is still open.
        for (int i = 0; i < closeCBVec_.size(); i++) {
            ((CloseCB)closeCBVec_.elementAt(i)).close_cb(this);
        }
        try {
            socket_.close();
        } catch (java.io.IOException ex) {
        }
    }

    /**
     * Shuts down both directions without closing the socket or running callbacks; closed_ stays
     * false, so a later close still does both.
     */
    public void shutdown() {
        try {
            socket_.shutdownInput();
            socket_.shutdownOutput();
        } catch (java.io.IOException ex) {
        }
    }

    /**
     * Blocking mode loops until the buffer is full. Non-blocking mode reads at most once and may
     * leave the buffer partly filled.
     */
    public void receive(Buffer buf, boolean block) {
        try {
            java.io.InputStream in = socket_.getInputStream();
            do {
                int n = buf.rest_length();
                if (!block) {
                    // Limits the read to what is waiting: with 100 bytes wanted and 30 available,
                    // at most 30 are read.
                    n = Math.min(n, in.available());
                }
                // Returns when nothing is waiting or the buffer is already full, instead of
                // blocking.
                if (n == 0) {
                    return;
                }
                n = in.read(buf.data(), buf.pos(), n);
                if (n < 0) {
                    // End of stream. This COMM_FAILURE is not an IOException, so it passes the
                    // catch below unchanged.
                    throw new COMM_FAILURE("connection closed by peer", 0, CompletionStatus.COMPLETED_MAYBE);
                }
                // Recording progress in the buffer lets the caller see through pos() and is_full()
                // how much arrived.
                buf.advance(n);
            } while (block && !buf.is_full());
        } catch (java.net.SocketTimeoutException ex) {
            // Happens only while receive_timeout has SO_TIMEOUT set; bytes read before the expiry
            // stay counted in buf.
            return;
        } catch (java.io.IOException ex) {
            throw failure(ex);
        }
    }

    /**
     * Turns end of stream or an I/O error into false; other exceptions still propagate.
     */
    public boolean receive_detect(Buffer buf, boolean block) {
        try {
            receive(buf, block);
            return true;
        } catch (COMM_FAILURE ex) {
            return false;
        }
    }

    //
    // Receives what arrives within the timeout; 0 polls without waiting.
    //
    public void receive_timeout(Buffer buf, int timeout) {
        if (timeout == 0) {
            receive(buf, false);
            return;
        }
        try {
            // SO_TIMEOUT, in milliseconds, bounds each blocking read inside receive rather than
            // the whole loop.
            socket_.setSoTimeout(timeout);
            receive(buf, true);
        } catch (java.io.IOException ex) {
            throw failure(ex);
        } finally {
            try {
                // Restores unlimited waiting so a later blocking receive is not cut short.
                socket_.setSoTimeout(0);
            } catch (java.io.IOException ex) {
            }
        }
    }

    public void send(Buffer buf, boolean block) {
        try {
            // A blocking write of every byte from pos() to length(); a length of 20 with pos 5
            // sends 15 bytes.
            socket_.getOutputStream().write(buf.data(), buf.pos(), buf.rest_length());
            // Marks the buffer as fully sent, so is_full() is true afterwards.
            buf.pos(buf.length());
        } catch (java.io.IOException ex) {
            throw failure(ex);
        }
    }

    /**
     * Like receive_detect, turns a COMM_FAILURE into false.
     */
    public boolean send_detect(Buffer buf, boolean block) {
        try {
            send(buf, block);
            return true;
        } catch (COMM_FAILURE ex) {
            return false;
        }
    }

    public void send_timeout(Buffer buf, int timeout) {
        send(buf, true);
    }

    public TransportInfo get_info() {
        return this;
    }
}
