/*
 * Serves one transport connection for the BOA. getRequest reads a 12-byte GIOP header and then the
 * body. dispatch finds the servant by object key and lets it write a reply body after 24 reserved
 * bytes; the message header and reply header then fill that space, and the message is queued in
 * outVec_. sendReply sends and removes the queued buffers in order, and any COMM_FAILURE hands the
 * worker to the starter's destroyWorker.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Buffer;
import com.veltania.OCI.Transport;

import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.GIOP.ReplyStatusType;

//
// Serves one connection: reads requests, dispatches them to the servants
// and queues their replies for sendReply().
//
class GIOPServerWorker implements org.omg.CORBA.portable.ResponseHandler {
    protected BOA boa_;
    protected GIOPServerStarter starter_;
    protected Transport transport_;
    protected Vector outVec_ = new Vector();
    /**
     * newReply sets this during the servant's call, and dispatch reads it once the call returns,
     * so one worker handles one request at a time.
     */
    private ReplyStatusType status_;

    GIOPServerWorker(BOA boa, GIOPServerStarter starter, Transport transport) {
        boa_ = boa;
        starter_ = starter;
        transport_ = transport;
    }

    void _destroy() {
        transport_.close();
    }

    //
    // The reply header is written over this reserved space once the body
    // is there: message header 12, no service context 4, request id 4,
    // reply status 4.
    //
    private OutputStream newReply(ReplyStatusType status) {
        status_ = status;
        OutputStream out = new OutputStream(1024);
        // A 10-byte body ends at count 34, and the header written later gives a message size of
        // 22, the bytes after the 12-byte message header.
        out.count_ = 24;
        return out;
    }

    public org.omg.CORBA.portable.OutputStream createReply() {
        return newReply(ReplyStatusType.NO_EXCEPTION);
    }

    public org.omg.CORBA.portable.OutputStream createExceptionReply() {
        return newReply(ReplyStatusType.USER_EXCEPTION);
    }

    static void writeMessageHeader(OutputStream out, int type, int size) {
        org.omg.GIOP.MessageHeader hdr = new org.omg.GIOP.MessageHeader();
        hdr.magic = new char[] { 'G', 'I', 'O', 'P' };
        hdr.version = new org.omg.GIOP.Version((byte)1, (byte)0);
        hdr.message_type = (byte)type;
        hdr.message_size = size;
        org.omg.GIOP.MessageHeaderHelper.write(out, hdr);
    }

    private void add(OutputStream out) {
        Buffer buf = new Buffer();
        // The buffer takes the stream's array and count, so only the first count_ bytes are sent.
        buf.data(out.buf_, out.count_);
        outVec_.addElement(buf);
    }

    private void dispatch(InputStream in) {
        org.omg.GIOP.RequestHeader req = org.omg.GIOP.RequestHeaderHelper.read(in);
        OutputStream out;
        try {
            org.omg.CORBA.portable.InvokeHandler servant = boa_._OB_find(req.object_key);
            if (servant == null) {
                // An unknown key becomes OBJECT_NOT_EXIST and is answered like any other system
                // exception.
                throw new org.omg.CORBA.OBJECT_NOT_EXIST(0, CompletionStatus.COMPLETED_NO);
            }
            out = (OutputStream)servant._invoke(req.operation, in, this);
        } catch (RuntimeException ex) {
            out = newReply(ReplyStatusType.SYSTEM_EXCEPTION);
            Util.marshalSystemException(out, ex instanceof SystemException ? (SystemException)ex
                                        : new org.omg.CORBA.UNKNOWN(ex.toString(), 0, CompletionStatus.COMPLETED_MAYBE));
        }
        // A request that expects no response gets no reply, even after an exception.
        if (!req.response_expected) {
            return;
        }
        // count_ is rewound to write the headers into the reserved front and then restored; the
        // message size is the total minus the 12-byte message header.
        int count = out.count_;
        out.count_ = 0;
        writeMessageHeader(out, org.omg.GIOP.MsgType._Reply, count - 12);
        org.omg.GIOP.ReplyHeaderHelper.write(out, new org.omg.GIOP.ReplyHeader(new org.omg.IOP.ServiceContext[0],
                                                                                req.request_id, status_));
        out.count_ = count;
        add(out);
    }

    //
    // Reads one message. A closed connection or a broken message ends the
    // worker; a message without the GIOP magic is answered with a
    // MessageError first.
    //
    void getRequest() {
        try {
            Buffer buf = new Buffer(12);
            transport_.receive(buf, true);
            byte[] data = buf.data();
            // Only the first 4 bytes are checked before parsing, and the MessageError is sent at
            // once, before the worker ends.
            if (data[0] != 'G' || data[1] != 'I' || data[2] != 'O' || data[3] != 'P') {
                OutputStream out = new OutputStream(12);
                writeMessageHeader(out, org.omg.GIOP.MsgType._MessageError, 0);
                add(out);
                sendReply();
                throw new COMM_FAILURE("no GIOP magic", 17, CompletionStatus.COMPLETED_NO);
            }
            // Byte 6 holds the byte order in its low bit, so the header itself is read with that
            // order.
            boolean swap = (data[6] & 0x1) != 0;
            org.omg.GIOP.MessageHeader hdr = org.omg.GIOP.MessageHeaderHelper.read(new InputStream(data, 12, 0, swap));
            // A size that is negative, or that would overflow 12 plus the size as an int, is
            // refused before the buffer grows.
            if (hdr.message_size < 0 || hdr.message_size > Integer.MAX_VALUE - 12) {
                throw new COMM_FAILURE("bad message size", 17, CompletionStatus.COMPLETED_NO);
            }
            buf.realloc(12 + hdr.message_size);
            // The buffer has been grown to hold the header and body, and the body is received into
            // it.
            transport_.receive(buf, true);
            InputStream in = new InputStream(buf, 12, swap);
            in.orb_ = boa_.orb();
            // Requests are dispatched, a CancelRequest is read and dropped, and any other type
            // ends the connection.
            if (hdr.message_type == org.omg.GIOP.MsgType._Request) {
                dispatch(in);
            } else if (hdr.message_type != org.omg.GIOP.MsgType._CancelRequest) {
                throw new COMM_FAILURE("unexpected message", 19, CompletionStatus.COMPLETED_NO);
            }
        } catch (COMM_FAILURE ex) {
            // Every communication failure in this method, including the ones thrown above, hands
            // the worker back to the starter.
            starter_.destroyWorker(this);
        }
    }

    void sendReply() {
        try {
            // Each buffer is removed before it is sent, so if a send fails that buffer is gone and
            // the rest stay queued.
            while (!outVec_.isEmpty()) {
                Buffer buf = (Buffer)outVec_.firstElement();
                outVec_.removeElementAt(0);
                transport_.send(buf, true);
            }
        } catch (COMM_FAILURE ex) {
            starter_.destroyWorker(this);
        }
    }
}
