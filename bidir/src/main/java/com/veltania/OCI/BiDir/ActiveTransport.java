/*
 * Wraps a delegate transport with two background threads so that one connection carries both
 * ordinary and callback messages, each framed by a BiDirIOP header whose flags mark callback
 * traffic. The receiver thread reads a header and then a body from the delegate, and queues each
 * body on the ordinary or the callback incoming queue, waking readers. receive, receiveDetect and
 * receiveTimeout drain those queues into caller buffers. Senders queue a header and body pair,
 * which the sender thread writes to the delegate one message at a time in FIFO order. A receive
 * failure is stored and handed to every later reader, while a send failure or shutdown fails each
 * queued message.
 */
package com.veltania.OCI.BiDir;

import com.veltania.BiDirIOP.Header;
import com.veltania.BiDirIOP.HeaderHelper;
import com.veltania.BiDirIOP.Version;
import com.veltania.CORBA.InputStream;
import com.veltania.CORBA.OutputStream;
import com.veltania.OB.Assert;
import com.veltania.OB.MinorCodes;
import com.veltania.OCI.Buffer;
import com.veltania.OCI.Transport;

import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

/**
 * For internal use only.
 */
class ActiveTransport
{
    /**
     * Runs receiverRun on its own thread, then drops the reference to the transport once the loop
     * has ended through an exception.
     */
    private static class ReceiverThread extends Thread
    {
        ReceiverThread(ActiveTransport activeTransport)
        {
            super("ORBacus:BiDirIOP:Transport:ReceiverThread");
            activeTransport_ = activeTransport;
        }

        public void run()
        {
            activeTransport_.receiverRun();
            activeTransport_ = null;
        }

        private ActiveTransport activeTransport_;
    }

    /**
     * Runs senderRun on its own thread, then drops the reference to the transport once the loop
     * has ended.
     */
    private static class SenderThread extends Thread
    {
        SenderThread(ActiveTransport activeTransport)
        {
            super("ORBacus:BiDirIOP:Transport:SenderThread");
            activeTransport_ = activeTransport;
        }

        public void run()
        {
            activeTransport_.senderRun();
            activeTransport_ = null;
        }

        private ActiveTransport activeTransport_;
    }

    /**
     * Four fixed bytes that createHeader writes and extractHeader requires at the start of every
     * frame.
     */
    private static final byte[] magic_ = {
        (byte)'O', (byte)'O', (byte)'C', (byte)'B'
    };

    private String localPeer_;
    private String remotePeer_;
    private TransportObserver observer_;
    private Transport delegate_;

    /**
     * True from the first callback message that receiverRun reports to the observer until
     * close(true) finds the callback queue empty. It is guarded by incomingCallbackCond_, and
     * while it is set, later callback messages are only queued and not reported again.
     */
    private boolean callbackMessage_;

    /**
     * Message bodies queued by the receiver thread in arrival order and drained by fillBuffer.
     * incoming_ is guarded by incomingCond_ and incomingCallback_ by incomingCallbackCond_.
     */
    private Vector incoming_;
    private Object incomingCond_;
    private Vector incomingCallback_;
    private Object incomingCallbackCond_;
    /**
     * Set once by the receiver thread when its loop fails. Readers then throw it, or return false,
     * whenever the queue can no longer fill their buffer.
     */
    private SystemException receiveEx_;
    private ReceiverThread receiverThread_;

    /**
     * Queued Message objects waiting for the sender thread. outgoing_ and shutdown_ are guarded by
     * outgoingMonitor_. shutdown_ is also read without the lock as a fast path.
     */
    private Vector outgoing_;
    private Object outgoingMonitor_;
    private SenderThread senderThread_;
    private boolean shutdown_;

    private int type_;

    static final int Outgoing = 0;
    static final int Incoming = 1;

    /**
     * Builds the header for a body of message_size bytes with version 1.0. Bit 1 of flags is set
     * for callback traffic. Bit 0, the byte-order bit, is never set, so the header is marshalled
     * in the stream's default order. The buffer is rewound so it can be sent from the start.
     */
    private Buffer createHeader(boolean callback, int message_size)
    {
        Header hdr = new Header();
        hdr.magic = magic_;
        hdr.bidiriop_version = new Version((byte)1, (byte)0);
        hdr.flags = 0x00;
        if(callback)
            hdr.flags |= 1 << 1;
        hdr.reserved = new byte[5];
        hdr.message_size = message_size;
        
        Buffer buffer = new Buffer();
        OutputStream out = new OutputStream(buffer);
        HeaderHelper.write(out, hdr);
        buffer.pos(0);

        return buffer;
    }

    /**
     * Decodes a received header, rejecting a wrong magic value or a negative size with
     * COMM_FAILURE. A size above the signed int range reads as negative and is rejected too.
     */
    private Header extractHeader(Buffer buffer)
    {
        Header hdr;

        //
        // Read BiDirIOP::Header
        //
        InputStream in = new InputStream(buffer);
        hdr = HeaderHelper.read(in);

        // Bit 0 of flags records the sender's byte order. The flags octet reads the same in either
        // order, so a first read in the default order is enough to test it.
        if((hdr.flags & 0x01) != 0)
        {
            //
            // Byte order flag set, read the header again in that byte order
            //
            in = new InputStream(buffer, 0, true);
            hdr = HeaderHelper.read(in);
        }
	 
	    if(hdr.magic[0] != magic_[0]
           || hdr.magic[1] != magic_[1]
           || hdr.magic[2] != magic_[2]
           || hdr.magic[3] != magic_[3])
	    {
            throw new COMM_FAILURE("Bad magic key");
        }

        if(hdr.message_size < 0)
            throw new COMM_FAILURE("Bad message size");

        return hdr;
    }

    /**
     * Copies queued bytes into buffer until it is full or the queue is empty, taking from the head
     * first. For example, with 10 bytes free and queued buffers holding 4 and 20 bytes, it copies
     * 4 and removes the first, then copies 6 and leaves 14 in the head. The caller must hold the
     * matching condition lock.
     */
    private void fillBuffer(Buffer buffer, boolean callback)
    {
        Vector in = callback ? incomingCallback_ : incoming_;

        while(!buffer.is_full() && !in.isEmpty())
        {
            Buffer first = (Buffer)in.elementAt(0);
            int l1 = buffer.rest_length();
            int l2 = first.rest_length();
            int len = l2 > l1 ? l1 : l2;
            System.arraycopy(first.data(), first.pos(), buffer.data(),
                             buffer.pos(), len);
            buffer.advance(len);
            first.advance(len);

            if(first.rest_length() == 0)
                in.removeElementAt(0);
        }
    }

    /**
     * Constructs an outgoing transport whose remote peer is already known. All fields are set
     * before the threads start, because both threads use them at once.
     */
    ActiveTransport(
        String localPeer, String remotePeer, TransportObserver observer,
        Transport delegate)
    {
        incoming_ = new Vector();
        incomingCond_ = new Object();
        incomingCallback_ = new Vector();
        incomingCallbackCond_ = new Object();
        
        outgoing_ = new Vector();
        outgoingMonitor_ = new Object();

        localPeer_ = localPeer;
        remotePeer_ = remotePeer;
        observer_ = observer;
        delegate_ = delegate;
        callbackMessage_ = false;
        receiveEx_ = null;
        shutdown_ = false;
        type_ = Outgoing;

        receiverThread_ = new ReceiverThread(this);
        receiverThread_.start();

        senderThread_ = new SenderThread(this);
        senderThread_.start();
    }

    /**
     * Constructs an incoming transport. The remote peer stays null until receiveRemotePeerId reads
     * it from the other side.
     */
    ActiveTransport(
        String localPeer, TransportObserver observer, Transport delegate)
    {
        incoming_ = new Vector();
        incomingCond_ = new Object();
        incomingCallback_ = new Vector();
        incomingCallbackCond_ = new Object();
        
        outgoing_ = new Vector();
        outgoingMonitor_ = new Object();

        localPeer_ = localPeer;
        remotePeer_ = null;
        observer_ = observer;
        delegate_ = delegate;
        callbackMessage_ = false;
        receiveEx_ = null;
        shutdown_ = false;
        type_ = Incoming;

        receiverThread_ = new ReceiverThread(this);
        receiverThread_.start();

        senderThread_ = new SenderThread(this);
        senderThread_.start();
    }

    String localPeer()
    {
        return localPeer_;
    }

    String remotePeer()
    {
        return remotePeer_;
    }

    int type()
    {
        return type_;
    }

    Transport delegate()
    {
        return delegate_;
    }

    com.veltania.OCI.TransportInfo info()
    {
        return delegate_.get_info();
    }

    /**
     * For the callback side, wakes blocked callback readers. If callback messages are still
     * queued, the connection is reported to the observer again; otherwise the flag is cleared so
     * the next callback message is reported. For the ordinary side, it notifies the observer, sets
     * shutdown_ only once, wakes the sender thread so it can fail the queued messages, and closes
     * the delegate.
     */
    void close(boolean callback)
    {
        if(callback)
        {
            synchronized(incomingCallbackCond_)
            {
                incomingCallbackCond_.notifyAll();
                
                if(incomingCallback_.isEmpty())
                    callbackMessage_ = false;
                else
                    observer_.callbackConnection(this);
            }
        }
        else
        {
            observer_.shutdown(this);
            synchronized(outgoingMonitor_)
            {
                if(!shutdown_)
                {
                    shutdown_ = true;
                    outgoingMonitor_.notify();
                }
                    
            }
            delegate_.close();
        }
    }

    /**
     * Works like close, except the ordinary side always sets shutdown_ and calls shutdown rather
     * than close on the delegate. The callback side only wakes waiting readers.
     */
    void shutdown(boolean callback)
    {
        if(callback)
        {
            synchronized(incomingCallbackCond_)
            {
                incomingCallbackCond_.notifyAll();
            }
        }
        else
        {
            observer_.shutdown(this);
            synchronized(outgoingMonitor_)
            {
                shutdown_ = true;
                outgoingMonitor_.notify();
            }
            
            delegate_.shutdown();
        }
    }
    
    /**
     * Fills buffer from the ordinary or the callback queue. Without block it returns at once,
     * possibly with the buffer partly filled. With block it waits for receiverRun or close and
     * shutdown to notify. It refills after each wake-up and throws the stored receive exception,
     * or COMM_FAILURE once status reports shutdown. Interrupts are ignored.
     */
    void receive(Buffer buffer, boolean block, boolean callback,
                 ShutdownStatus status)
    {
        Object incomingCond = callback ? incomingCallbackCond_ : incomingCond_;

        synchronized(incomingCond)
        {
            fillBuffer(buffer, callback);
            if(!buffer.is_full() && receiveEx_ != null)
                throw receiveEx_;

            if(block)
            {
                while(!buffer.is_full())
                {
                    try
                    {
                        incomingCond.wait();
                    }
                    catch(InterruptedException ex)
                    {
                    }

                    fillBuffer(buffer, callback);
                    if(!buffer.is_full())
                    {
                        if(receiveEx_ != null)
                            throw receiveEx_;
                        else if(status != null && status.isShutdown())
                        {
                            throw new COMM_FAILURE(
                                MinorCodes.describeCommFailure(1330577409),
                                    1330577409,
                                    CompletionStatus.COMPLETED_NO);
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps as receive, but returns false wherever receive would throw. It
     * returns true when the buffer is full, or after a non-blocking attempt that hit no failure.
     */
    boolean receiveDetect(Buffer buffer, boolean block, boolean callback,
                          ShutdownStatus status)
    {
        Object incomingCond = callback ? incomingCallbackCond_ : incomingCond_;

        synchronized(incomingCond)
        {
            fillBuffer(buffer, callback);

            if(!buffer.is_full() && receiveEx_ != null)
                return false;
            
            if(block)
            {
                while(!buffer.is_full())
                {
                    try
                    {
                        incomingCond.wait();
                    }
                    catch(InterruptedException ex)
                    {
                    }
                    
                    fillBuffer(buffer, callback);
                    if(!buffer.is_full())
                    {
                        if(receiveEx_ != null)
                            return false;
                        else if(status != null && status.isShutdown())
                            return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Waits until a deadline of now plus timeout. For example, a timeout of 500 at time 1000 gives
     * a deadline of 1500, and a wake-up at 1300 waits 200 more. When the deadline passes, it
     * returns without an exception and the buffer may be only partly filled. A timeout of zero or
     * less makes a single fill attempt.
     */
    void receiveTimeout(
        Buffer buffer, int timeout, boolean callback, ShutdownStatus status)
    {
        Object incomingCond = callback ? incomingCallbackCond_ : incomingCond_;

        synchronized(incomingCond)
        {
            fillBuffer(buffer, callback);
            if(!buffer.is_full() && receiveEx_ != null)
                throw receiveEx_;

            long tm = System.currentTimeMillis() + timeout;
            while(!buffer.is_full())
            {
                long now = System.currentTimeMillis();
                if(tm <= now)
                    break; // Timeout expired

                long wait = tm - now;
                try
                {
                    incomingCond.wait(wait);
                }
                catch(InterruptedException ex)
                {
                }

                fillBuffer(buffer, callback);
                if(!buffer.is_full())
                {
                    if(receiveEx_ != null)
                        throw receiveEx_;
                    else if(status != null && status.isShutdown())
                    {
                        throw new COMM_FAILURE(
                            MinorCodes.describeCommFailure(1330577409),
                            1330577409,
                            CompletionStatus.COMPLETED_NO);
                    }
                }
            }
        }
    }

    /**
     * The header records buffer.rest_length(), the bytes from the current position to the end.
     * shutdown_ is checked again under the lock because shutdown may happen between the first
     * check and queueing. Waiting for delivery is left to the message, using the block flag.
     */
    void send(Buffer buffer, boolean block, boolean callback)
    {
        if(shutdown_)
            throw new COMM_FAILURE();

        Buffer header = createHeader(callback, buffer.rest_length());

        Message message = new Message(header, buffer);
        synchronized(outgoingMonitor_)
        {
            if(shutdown_)
                throw new COMM_FAILURE();
        
            outgoing_.addElement(message);
            outgoingMonitor_.notify();
        }

        message.waitUntilSent(block);        
    }

    /**
     * Works like send but reports failure as false. This includes a shutdown transport and any
     * SystemException raised while waiting for the message to be sent.
     */
    boolean sendDetect(Buffer buffer, boolean block, boolean callback)
    {
        if(shutdown_)
            return false;

        Buffer header = createHeader(callback, buffer.rest_length());

        Message message = new Message(header, buffer);
        synchronized(outgoingMonitor_)
        {
            if(shutdown_)
                return false;
        
            outgoing_.addElement(message);
            outgoingMonitor_.notify();
        }

        try
        {
            message.waitUntilSent(block);
        }
        catch(SystemException ex)
        {
            return false;
        }
        
        return true;
    }

    /**
     * Works like send, but bounds the wait for delivery by timeout through the message.
     */
    void sendTimeout(Buffer buffer, int timeout, boolean callback)
    {
        if(shutdown_)
            throw new COMM_FAILURE();

        Buffer header = createHeader(callback, buffer.rest_length());

        Message message = new Message(header, buffer);
        synchronized(outgoingMonitor_)
        {
            if(shutdown_)
                throw new COMM_FAILURE();
        
            outgoing_.addElement(message);
            outgoingMonitor_.notify();
        }

        message.waitUntilSent(timeout);        
    }
    
    /**
     * Sends an ordinary message laid out as an endian octet, a ulong length and then the peer ID
     * bytes. Each char is cast to a byte, which keeps its low eight bits.
     */
    void sendLocalPeerId()
    {
        //
        // Only outgoing transports send their local peer ID to the other side.
        //
        Assert.assert_(type_ == Outgoing);

        Buffer buf = new Buffer();

        OutputStream os = new OutputStream(buf);
        os._OB_writeEndian();
        int length = localPeer_.length();
        os.write_ulong(length);

        byte[] data = new byte[length];
        for(int i = 0; i < length; i++)
            data[i] = (byte)localPeer_.charAt(i);
        
        os.write_octet_array(data, 0, length);

        buf.pos(0);

        // This operation always blocks
        send(buf, true, false);
    }

    void receiveRemotePeerId()
    {
        //
        // Only incoming transports receive the remote peer ID from the other
        // side.
        //
        Assert.assert_(type_ == Incoming);

        // The 8 bytes cover the endian octet, the padding that aligns the ulong and the ulong
        // length, which is how sendLocalPeerId lays them out.
        Buffer buf = new Buffer(8);

        // This operation always blocks
        receive(buf, true, false, null);
        Assert.assert_(buf.is_full());

        InputStream is = new InputStream(buf);
        is._OB_readEndian();
        int length = is.read_ulong();
        // A ulong above the signed int range reads as negative here and is rejected. A length too
        // large to allocate is reported as the same COMM_FAILURE.
        if(length < 0)
            throw new COMM_FAILURE("Bad peer ID length");
        try
        {
            buf.alloc(length);
        }
        catch(OutOfMemoryError ex)
        {
            throw new COMM_FAILURE("Bad peer ID length");
        }

        // This operation always blocks
        receive(buf, true, false, null);
        Assert.assert_(buf.is_full());

        // The bytes are decoded with the platform default charset.
        remotePeer_ = new String(buf.data(), 0, buf.length());
    }

    //
    // Methods that run inside threads
    //
    public void receiverRun()
    {
        // Loops forever, reading a fixed 16-byte header and then a body of message_size bytes. The
        // loop ends only through a SystemException, such as a delegate failure or a bad header.
        try
        {
            Buffer buffer = new Buffer();
            for(;;)
            {
                buffer.alloc(16);
                
                // This operation always blocks
                delegate_.receive(buffer, true);
                Assert.assert_(buffer.is_full());
                
                Header hdr = extractHeader(buffer);
                
                try
                {
                    buffer.alloc(hdr.message_size);
                }
                catch(OutOfMemoryError ex)
                {
                    throw new COMM_FAILURE("Bad message size");
                }
                
                // This operation always blocks
                delegate_.receive(buffer, true);
                Assert.assert_(buffer.is_full());            
                
                // The body is moved into a fresh Buffer, because the reading buffer is reallocated
                // for the next header.
                Buffer body = new Buffer();
                body.consume(buffer);
                body.pos(0);
                
                if((hdr.flags & (1 << 1)) == 1 << 1) // Callback message flag set
                {
                    //
                    // If the buffer is a callback message, notify the callback
                    // threads.
                    //
                    synchronized(incomingCallbackCond_)
                    {
                        if(!callbackMessage_)
                        {
                            callbackMessage_ = true;
                            observer_.callbackConnection(this);
                        }
                        incomingCallback_.addElement(body);
                        incomingCallbackCond_.notifyAll();
                    }
                }
                else
                {
                    synchronized(incomingCond_)
                    {
                        incoming_.addElement(body);
                        incomingCond_.notifyAll(); 
                    }
                }
            }
        }
        catch(SystemException ex)
        {
            // The exception is stored before the notifications, so that every reader woken on
            // either queue sees it after refilling.
            receiveEx_ = ex;
            
            synchronized(incomingCond_)
            {
                incomingCond_.notifyAll();
            }

            synchronized(incomingCallbackCond_)
            {
                incomingCallbackCond_.notifyAll();
            }

        }
    }

    /**
     * Takes messages in FIFO order and writes header then body to the delegate, marking each one
     * sent. On a normal shutdown, every still-queued message fails with a new COMM_FAILURE. A send
     * failure is given to that message, then rethrown so the outer handler sets shutdown_ and
     * fails every remaining message with the same exception.
     */
    public void senderRun()
    {
        try
        {
            while(!shutdown_)
            {
                Message message = null;
                synchronized(outgoingMonitor_)
                {
                    while(!shutdown_ && outgoing_.isEmpty())
                    {
                        try
                        {
                            outgoingMonitor_.wait();
                        }
                        catch(InterruptedException ex)
                        {
                        }
                    }
                    // When shutdown_ is set, no message is taken, so the queued ones are failed
                    // after the loop ends.
                    if(!shutdown_)
                    {
                        message = (Message)outgoing_.firstElement();
                        outgoing_.removeElementAt(0);
                    }
                }
                
                if(message != null)
                {
                    try
                    {
                        Buffer buf = message.header();
                        // This operation always blocks
                        delegate_.send(buf, true);
                        Assert.assert_(buf.is_full());
                        
                        buf = message.body();
                        // This operation always blocks
                        delegate_.send(buf, true);
                        Assert.assert_(buf.is_full());
                        
                        message.sent();
                    }
                    catch(SystemException ex)
                    {
                        message.exception(ex);
                        throw ex;
                    }
                }
            }
            
            synchronized(outgoingMonitor_)
            {
                for(int i = 0; i < outgoing_.size(); i++)
                {
                    Message msg = (Message)outgoing_.elementAt(i);
                    msg.exception(new COMM_FAILURE());
                }
            }
        }
        catch(SystemException ex)
        {
            synchronized(outgoingMonitor_)
            {
                shutdown_ = true;
                for(int i = 0; i < outgoing_.size(); i++)
                {
                    Message msg = (Message)outgoing_.elementAt(i);
                    msg.exception(ex);
                }
            }
        }
    }
}
