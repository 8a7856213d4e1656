/*
 * Runs a client connection with two background threads started by the constructor: a sender thread
 * that takes queued messages from outVec_ in order and writes each one blocking, and a receiver
 * thread that reads one whole GIOP message at a time and passes it to execute, which files replies
 * in replyVec_. Caller threads only queue messages and wait on this object's monitor for a
 * matching reply, and every change they wait for is followed by notifyAll. A COMM_FAILURE in
 * either thread destroys the worker through the client and is kept in exception_ (only the first
 * one) to be rethrown to callers.
 */
package com.veltania.CORBA;

final class GIOPClientWorkerThreaded extends GIOPClientWorker
{

    protected void finalize()
    {
	if (!destroy_) {
	    throw new InternalError();
	}
    }

    /**
     * Setting destroy_ and waking all waiters makes remove return null so the sender thread exits,
     * and makes waiting callers recheck their state before the transport is closed.
     */
    synchronized void _destroy()
    {
	destroy_ = true;
	notifyAll();

	super._destroy();
    }

    protected synchronized void add(OutputStream out)
    {
	if (!destroy_) {
	    super.add(out);
	    // Only the step from an empty queue to one message wakes waiters, because remove waits
	    // only while the queue is empty.
	    if (transport_ != null && outVec_.size() == 1) {
		notifyAll();
	    }
	}
    }

    synchronized InputStream sendReceiveTimeout
	(
	 int requestId, 
	 OutputStream out, 
	 org.omg.GIOP.ReplyStatusTypeHolder status, 
	 int timeout
	 )
    {
	add(out);
	return receiveTimeout(requestId, status, timeout);
    }

    InputStream receiveTimeout
	(
	 int requestId, 
	 org.omg.GIOP.ReplyStatusTypeHolder status, 
	 int timeout
	 )
    {
	// When polling, the caller first yields so the receiver thread may file a pending reply before
	// the single findReply check.
	if (timeout == 0) {
	    Thread.yield();
	}

	synchronized (this) {
	    if (destroy_) {
		if (exception_ == null) {
		    throw new InternalError();
		}
	    }

	    InputStream ret = null;

	    if (timeout < 0) {
		while ((ret = findReply(requestId, status)) == null &&
		       exception_ == null)
		{
		    try {
			wait();
		    } catch(InterruptedException ex) {
		    }
		    if (destroy_) {
			if (exception_ == null) {
			    throw new InternalError();
			}
		    }
		}
	    } else if (timeout == 0) {
		ret = findReply(requestId, status);
		if (ret == null) {
		    return ret;
		}
	    } else if (timeout > 0) {
		long before = System.currentTimeMillis();
		int elapsed = 0;


		while ((ret = findReply(requestId, status)) == null &&
		       exception_ == null)
		{
		    // Each wait gets only the time still left: with a timeout of 500 and 320 ms elapsed it
		    // waits at most 180 ms, and elapsed is recomputed from the start after every wakeup.
		    if (elapsed >= timeout) {
			return null;
		    }
		    try {
			wait(timeout - elapsed);
		    } catch(InterruptedException ex) {
		    }
		    if (destroy_) {
			if (exception_ == null) {
			    throw new InternalError();
			}
		    }

		    long now = System.currentTimeMillis();
		    elapsed = (int)(now - before);
		}
	    }

	    // A reply that was already filed wins over a recorded failure; the exception is thrown
	    // only when no reply was found.
	    if (ret == null && exception_ != null) {
		throw exception_;
	    }

	    if (ret == null) {
		throw new InternalError();
	    }

	    return ret;
	}
    }

    synchronized void sendNonBlocking(OutputStream out)
    {
	if (destroy_) {
	    if (exception_ == null) {
		throw new InternalError();
	    }
	}

	add(out);

	if (exception_ != null) {
	    throw exception_;
	}
    }

    public void senderRun() {

	while (!destroy_) {

	    try {

		com.veltania.OCI.Buffer o = remove();
		if (o == null) {
		    break;
		}
		
	    	transport_.send(o, true);   
		if (!o.is_full()) {
		    throw new InternalError();
	    	}
	    } catch (org.omg.CORBA.COMM_FAILURE ex) {
		synchronized (this) {
		    // 
		    // This worker is not valid any more
		    // 
		    client_.destroyWorker(this);

		    if (exception_ == null) {
			exception_ = ex;
		    }

		    notifyAll();
	    	}
		break;
	    }
	}
    }

    public void receiverRun() {

	while (!destroy_) {

	    try {
   		if (buf_ != null) {
		    throw new InternalError();
		}
		setupBuffer();

		transport_.receive(buf_, true);
		if (!buf_.is_full()) {
		    throw new InternalError();
		}
		extractHeader();

		if (!buf_.is_full()) {
		    transport_.receive(buf_, true);
		    if (!buf_.is_full()) {
			throw new InternalError();
		    }
		}
		
		// The message is handled under the monitor so waiting callers see the new reply, and a
		// destroy that happened while this thread was blocked on the transport drops the message
		// and ends the loop.
		synchronized (this) {
		    if (destroy_) {
			break;
		    }

		    execute();

		    notifyAll();
		}
	    } catch (org.omg.CORBA.COMM_FAILURE ex) {
		synchronized (this) {
		    // 
		    // This worker is not valid any more
		    // 
		    client_.destroyWorker(this);

		    if (exception_ == null) {
			exception_ = ex;
		    }

		    notifyAll();
	    	}
		break;
	    }
	}
    }

    private final static class SenderThread extends Thread
    {
	private GIOPClientWorkerThreaded owner;

	public void run() {
	    owner.senderRun();
	}

	SenderThread(GIOPClientWorkerThreaded owner)
	{
	    this.owner = owner;
	}
    }

    private final static class ReceiverThread extends Thread
    {
	private GIOPClientWorkerThreaded owner;

	public void run() {
	    owner.receiverRun();
	}

	ReceiverThread(GIOPClientWorkerThreaded owner)
	{
	    this.owner = owner;
	}
    }

    GIOPClientWorkerThreaded
	(
	 GIOPClient client,
	 com.veltania.OCI.Transport transport
	 ) 
    {
	super(client, transport);

	new ReceiverThread(this).start();
	new SenderThread(this).start();
    }

    protected synchronized com.veltania.OCI.Buffer remove()
    {
	while (!destroy_ && outVec_.size() == 0) {
	    try {
		wait();
	    } catch(InterruptedException e) {
	    }
	}

	if (destroy_) {
	    return null;
	}

	if (outVec_.size() == 0) {
	    throw new InternalError();
	}

	com.veltania.OCI.Buffer o = (com.veltania.OCI.Buffer)outVec_.firstElement();
	outVec_.removeElementAt(0);

	return o;
    }

    private boolean destroy_;
    private org.omg.CORBA.COMM_FAILURE exception_;
}
