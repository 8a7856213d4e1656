package com.veltania.OCI.BiDir;

import com.veltania.OCI.Buffer;

import org.omg.CORBA.SystemException;

//
// A message queued for the sender thread. It takes a copy of the body, so
// the sender's buffer counts as sent once it is queued and is never sent
// twice.
//
final class Message {
    private Buffer header_;
    private Buffer body_;
    private boolean sent_;
    private SystemException exception_;

    Message(Buffer header, Buffer body) {
        header_ = header;
        // Copies the unread part. For a body of length 100 at position 12, the 88 bytes from 12 to
        // 99 are copied.
        body_ = new Buffer(java.util.Arrays.copyOfRange(body.data(), body.pos(), body.length()), body.rest_length());
        // Marks the caller's buffer as fully consumed.
        body.pos(body.length());
    }

    Buffer header() {
        return header_;
    }

    Buffer body() {
        return body_;
    }

    synchronized void sent() {
        sent_ = true;
        notifyAll();
    }

    synchronized void exception(SystemException ex) {
        exception_ = ex;
        notifyAll();
    }

    /**
     * A non-blocking call returns at once and never reports a failure.
     */
    void waitUntilSent(boolean block) {
        if (block) {
            waitUntilSent(-1);
        }
    }

    // A negative timeout waits until the message is sent or has failed.
    synchronized void waitUntilSent(int timeout) {
        // With a negative timeout, end is unused and wait(0) waits without limit. A timeout of
        // zero returns at once unless the message is already sent or failed.
        long end = System.currentTimeMillis() + timeout;
        while (!sent_ && exception_ == null) {
            long wait = timeout < 0 ? 0 : end - System.currentTimeMillis();
            if (timeout >= 0 && wait <= 0) {
                // When the time runs out, the call returns normally, the same as a sent message.
                return;
            }
            try {
                wait(wait);
            } catch (InterruptedException ex) {
            }
        }
        // A failure set by exception() is thrown in the waiting thread even if sent() was also
        // called.
        if (exception_ != null) {
            throw exception_;
        }
    }
}
