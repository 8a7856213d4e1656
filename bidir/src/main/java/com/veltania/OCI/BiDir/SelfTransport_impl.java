/*
 * Keeps sent octets in one growing buffer whose position marks how far receive has read, guarded
 * by the object's monitor. send appends and wakes waiting readers; close marks the transport
 * closed and wakes them too. Only close, shutdown, send and the plain receive work: the other
 * operations throw NO_IMPLEMENT, and get_info returns null.
 */
package com.veltania.OCI.BiDir;

import com.veltania.CORBA.LocalObject;
import com.veltania.OCI.Buffer;
import com.veltania.OCI.Transport;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_IMPLEMENT;

//
// A loop-back transport: what is sent on it is received on it. The
// callback acceptor hands it out from connect_self() so that a starter
// blocked in accept() wakes up.
//
public class SelfTransport_impl extends LocalObject implements Transport {
    private Buffer data_ = new Buffer();
    private boolean closed_;

    public int id() {
        throw new NO_IMPLEMENT();
    }

    public int tag() {
        throw new NO_IMPLEMENT();
    }

    public int handle() {
        throw new NO_IMPLEMENT();
    }

    public synchronized void close() {
        closed_ = true;
        notifyAll();
    }

    public void shutdown() {
        close();
    }

    /**
     * Copies as much as both buffers allow: with 10 octets wanted and 4 queued, it copies 4 and
     * then blocks. COMM_FAILURE comes only once the transport is closed and the caller's buffer is
     * still short, so queued data is still delivered after close.
     */
    public synchronized void receive(Buffer buf, boolean block) {
        for (;;) {
            int len = Math.min(buf.rest_length(), data_.rest_length());
            System.arraycopy(data_.data(), data_.pos(), buf.data(), buf.pos(), len);
            buf.advance(len);
            data_.advance(len);
            if (buf.is_full() || !block) {
                return;
            }
            if (closed_) {
                throw new COMM_FAILURE();
            }
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    public boolean receive_detect(Buffer buf, boolean block) {
        throw new NO_IMPLEMENT();
    }

    public void receive_timeout(Buffer buf, int timeout) {
        throw new NO_IMPLEMENT();
    }

    /**
     * The caller's remaining octets are appended after the previous end of data_, and its buffer
     * is marked fully sent, so send never waits for a reader.
     */
    public synchronized void send(Buffer buf, boolean block) {
        if (closed_) {
            throw new COMM_FAILURE();
        }
        int len = data_.length();
        data_.realloc(len + buf.rest_length());
        System.arraycopy(buf.data(), buf.pos(), data_.data(), len, buf.rest_length());
        buf.pos(buf.length());
        notifyAll();
    }

    public boolean send_detect(Buffer buf, boolean block) {
        throw new NO_IMPLEMENT();
    }

    public void send_timeout(Buffer buf, int timeout) {
        throw new NO_IMPLEMENT();
    }

    public com.veltania.OCI.TransportInfo get_info() {
        return null;
    }
}
