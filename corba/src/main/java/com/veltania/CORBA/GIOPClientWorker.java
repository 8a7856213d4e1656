package com.veltania.CORBA;

/**
 * Drives one client connection. It queues outgoing messages in outVec_, reads incoming messages
 * into buf_, and keeps each reply in replyVec_ until the caller with the matching request ID takes
 * it.
 */
class GIOPClientWorker
{
	//
	// The next request ID to be used. This is a static member, so
	// that request IDs are unique across all workers. The request
	// ID is incremented by one for each request.
	//
    protected static int nextRequestId_;

	//
	// The request IDs whose replies are to be discarded. If a reply
	// for such a request arrives, it is dropped in
	// GIOPClientWorker::execute.
	//
    protected static java.util.Vector discReqIdVec_ = new java.util.Vector();

	//
	// The GIOPClient to which this GIOPClientWorker belongs. It will
	// be passed while constructing the object.
	//
    protected GIOPClient client_;

	//
	// The transport object used for sending and receiving
	// messages. It will be passed while constructing the object.
	//
	protected com.veltania.OCI.Transport transport_;

	//
	// The output messages which are waiting to be written to the
	// transport. A nonblocking send may not write a message
	// completely, so the message stays queued to be tried again
	// later.
	//
	protected java.util.Vector outVec_ = new java.util.Vector();

	//
	// The message which is currently being read.
	//
	protected com.veltania.OCI.Buffer buf_;

	//
	// The current message header. The current message header
	// requires 12 bytes which are simply read into the buffer at
	// the beginning of a message. Reading the message header
	// completely will possibly resize the buffer to make room for
	// the message body. A call to GIOPClientWorker::execute will
	// be made only when the message has been read completely.
	//
    protected org.omg.GIOP.MessageHeader hdr_;

	//
	// A received reply, holding the request ID, the stream with the
	// reply body and the reply status.
	//
	protected final static class Reply
	{
		/**
		 * A parsed reply; in is positioned just after the reply header.
		 */
		Reply(int r, InputStream i, org.omg.GIOP.ReplyStatusType s)
		{
			reqId = r; in = i; status = s;
		}

		int reqId;
		InputStream in;
		org.omg.GIOP.ReplyStatusType status;
	}
	//
	// All replies (instances of the Reply class) received by
	// GIOPClientWorker::execute will be put into the following
	// vector in the order of arrival.
	//
    protected java.util.Vector replyVec_ = new java.util.Vector();

	/**
	 * Queues the first count_ bytes of the stream as one message. Callers that add in order get
	 * their messages sent in that order.
	 */
	protected void add(OutputStream out)
	{
		com.veltania.OCI.Buffer buf = new com.veltania.OCI.Buffer();
		buf.data(out.buf_, out.count_);
		outVec_.addElement(buf);
	}

	protected final void addMessageError()
	{
		// 12 bytes is exactly one GIOP message header. A MessageError has no body, so message_size
		// is 0.
		OutputStream out = new OutputStream(12);

		org.omg.GIOP.MessageHeader hdr = new org.omg.GIOP.MessageHeader();
		hdr.magic = new char[4];
		hdr.magic[0] = 'G';
		hdr.magic[1] = 'I';
		hdr.magic[2] = 'O';
		hdr.magic[3] = 'P';
		hdr.version = new org.omg.GIOP.Version((byte)1, (byte)0);
		hdr.flag = 0; // Bit 0 FALSE => bigendian, TRUE => littleendian
		hdr.message_type = org.omg.GIOP.MsgType._MessageError;
		hdr.message_size = 0;

		org.omg.GIOP.MessageHeaderHelper.write(out, hdr);

		add(out);
	}

	protected final void setupBuffer()
	{
		// Room for the header only; extractHeader grows the buffer to header plus body.
		buf_ = new com.veltania.OCI.Buffer(12);
	}

	protected final void extractHeader()
	{
		byte[] buf = buf_.data();

		// The magic is checked before any parsing, so a non-GIOP peer is answered with a
		// MessageError and the connection fails.
		if (buf[0] != 'G' || buf[1] != 'I' || buf[2] != 'O' || buf[3] != 'P')
        {
			addMessageError();
			throw new org.omg.CORBA.COMM_FAILURE
				(
				 "", 
				 17, 
				 org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE
				 );
        }

		// The first parse uses big-endian only to reach the flag byte, whose value does not depend
		// on byte order. The header is then parsed again in the sender's order so message_size is
		// right. For example, a size of 0x100 sent little-endian would read as 0x00010000 on the
		// first pass.
		InputStream hdrBuf = new InputStream(buf, 12, 0, false);
		hdr_ = org.omg.GIOP.MessageHeaderHelper.read(hdrBuf);

		if (hdrBuf.pos_ != 12)
			throw new InternalError();

		boolean littleEndian = (hdr_.flag & 0x1) != 0;

		hdrBuf = new InputStream(buf, 12, 0, littleEndian);
		hdr_ = org.omg.GIOP.MessageHeaderHelper.read(hdrBuf);

		if (hdrBuf.pos_ != 12)
			throw new InternalError();

		// Keeps 12 + message_size within int. The largest accepted size, Integer.MAX_VALUE - 12,
		// gives a total of exactly Integer.MAX_VALUE.
		if (hdr_.message_size < 0 ||
			hdr_.message_size > Integer.MAX_VALUE - 12)
        {
			addMessageError();
			throw new org.omg.CORBA.COMM_FAILURE
				(
				 "", 
				 17, 
				 org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE
				 );
        }

		buf_.realloc(12 + hdr_.message_size);
	}

	protected final void execute()
	{
		boolean littleEndian = (hdr_.flag & 0x1) != 0;
		org.omg.GIOP.MsgType type = org.omg.GIOP.MsgType.from_int
			(hdr_.message_type);

		// The body is read starting after the 12 header bytes, in the byte order taken from the
		// header flag.
		InputStream in = new InputStream
			(buf_.data(), buf_.length(), 12, littleEndian);
		// A null buf_ tells the read loops that the next message starts fresh with setupBuffer.
		buf_ = null;

		// Out-of-range types are answered with a MessageError before the switch, so default should
		// not be reached.
		if (type.value() < 0 || type.value() > org.omg.GIOP.MsgType._MessageError)
        {
			addMessageError();
			throw new org.omg.CORBA.COMM_FAILURE
				(
				 "", 
				 18, 
				 org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE
				 );
        }

		switch (type.value())
        {
		// A client accepts only Reply. Every other type gets a MessageError, and a COMM_FAILURE
		// ends this worker.
		case org.omg.GIOP.MsgType._Request:
        {
			addMessageError();
			throw new org.omg.CORBA.COMM_FAILURE
				(
				 "", 
				 19, 
				 org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE
				 );
        }

		case org.omg.GIOP.MsgType._Reply:
        {
			//
			// Read the header of the reply, and add a new Reply
			// structure to `replyVec'
			//
			org.omg.GIOP.ReplyHeader hdr =
				org.omg.GIOP.ReplyHeaderHelper.read(in);

			//
			// Check if the corresponding request id is to be
			// discarded. If it is to be discarded, then don't do
			// anything. The user has been gone already for a long
			// time...
			//
			boolean discard = false;
			// discReqIdVec_ is static and shared by all workers, so it is locked here. Only the
			// first matching entry is removed, so each discardRequest call drops exactly one
			// reply.
			synchronized (discReqIdVec_)
            {
			for (int i = 0; i < discReqIdVec_.size(); i++)
            {
				Integer id = (Integer)discReqIdVec_.elementAt(i);
				if (id.intValue() == hdr.request_id)
                {
					discard = true;
					discReqIdVec_.removeElementAt(i);
					break;
                }
            }
            }

			if (!discard)
				replyVec_.addElement(new Reply
									 (hdr.request_id, in, hdr.reply_status));

			break;
        }

		case org.omg.GIOP.MsgType._CancelRequest:
		case org.omg.GIOP.MsgType._LocateRequest:
        {
			addMessageError();
			throw new org.omg.CORBA.COMM_FAILURE
				(
				 "", 
				 19, 
				 org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE
				 );
        }

		case org.omg.GIOP.MsgType._LocateReply:
        {
			addMessageError();
			throw new org.omg.CORBA.COMM_FAILURE
				(
				 "", 
				 19, 
				 org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE
				 );
        }

		case org.omg.GIOP.MsgType._CloseConnection:
        {
			addMessageError();
			throw new org.omg.CORBA.COMM_FAILURE
				(
				 "", 
				 20, 
				 org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE
				 );
        }

		case org.omg.GIOP.MsgType._MessageError:
        {
			addMessageError();
			throw new org.omg.CORBA.COMM_FAILURE
				(
				 "", 
				 21, 
				 org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE
				 );
        }

		default:
        {
			throw new InternalError();
        }
        }
	}

	/**
	 * Takes the reply out of replyVec_, so a second call with the same ID returns null. status is
	 * set only when a reply is found.
	 */
	final protected InputStream findReply
		(
		 int reqId, 
		 org.omg.GIOP.ReplyStatusTypeHolder status)
	{
		for (int i = 0; i < replyVec_.size(); i++)
        {
			Reply r = (Reply)replyVec_.elementAt(i);

			if (r.reqId == reqId)
            {
				status.value = r.status;
				replyVec_.removeElementAt(i);
				return r.in;
            }
        }

		return null;
	}

	/**
	 * Unlike findReply, this leaves the reply queued.
	 */
	protected final boolean checkReply(int reqId)
	{
		for (int i = 0; i < replyVec_.size(); i++)
        {
			Reply r = (Reply)replyVec_.elementAt(i);

			if (r.reqId == reqId)
				return true;
        }

		return false;
	}

	protected void finalize()
	{
	}

	GIOPClientWorker(GIOPClient client, com.veltania.OCI.Transport transport)
	{
		client_ = client;
		transport_ = transport;
	}

	//
	// Close the transport. The worker cannot be used any more
	// afterwards.
	//
	void _destroy()
	{
		transport_.close();
	}

	synchronized com.veltania.OCI.Transport transport()
	{
		return transport_;
	}

	/**
	 * Locks on the class, so IDs are unique across workers. After Integer.MAX_VALUE the counter
	 * wraps to Integer.MIN_VALUE.
	 */
	static synchronized int getRequestId()
	{
		return nextRequestId_++;
	}

	static synchronized void discardRequest(int requestId)
	{
		discReqIdVec_.addElement(new Integer(requestId));
	}

	//
	// Send a request and receive its reply. The timeout is the
	// maximum number of millisecond these operations may take. 0
	// means polling, -1 means blocking.
	//
	synchronized InputStream sendReceiveTimeout
		(
		 int requestId, 
		 OutputStream out, 
		 org.omg.GIOP.ReplyStatusTypeHolder status, 
		 int timeout)
	{
		// Queued behind any earlier messages still partly unsent, so bytes go out in order.
		add(out);

		try
        {
			if (timeout < 0)
            {
				//
				// Write entire contents to the output synchronously
				//
				for (int i = 0; i < outVec_.size(); i++)
                {
					com.veltania.OCI.Buffer buf = (com.veltania.OCI.Buffer)outVec_.elementAt
                        (i);
					transport_.send(buf, true);
					if (!buf.is_full())
					{
						throw new InternalError();
					}
                }
				outVec_.removeAllElements();
            }
			else
            {
				long before = System.currentTimeMillis();
				int elapsed = 0;

				//
				// Write as much of the contents as possible within
				// the given timeout.
				//
				while (!outVec_.isEmpty())
                {
					// On timeout, unsent buffers stay queued for a later call.
					if (elapsed > timeout)
						return null;

					com.veltania.OCI.Buffer buf = (com.veltania.OCI.Buffer)outVec_.firstElement();
					int oldpos = buf.pos();
					transport_.send_timeout(buf, timeout);
					// No bytes written means the transport timed out. The buffer keeps its
					// position for a retry.
					if (oldpos == buf.pos())
						return null;

					if (buf.is_full())
						outVec_.removeElementAt(0);

					//
					// Recalculate the elapsed time
					//
					long now = System.currentTimeMillis();
					elapsed = (int)(now - before);
                }

				//
				// Give up if the timeout has expired.
				//
				if (elapsed > timeout)
					return null;

				//
				// The following receive operation only gets the
				// time that is left.
				//
				timeout -= elapsed;
            }
        }
		catch (org.omg.CORBA.COMM_FAILURE ex)
        {
			//
			// Since an exception occurred, this GIOPClientWorker is
			// not valid any more
			//
			client_.destroyWorker(this);
			throw ex;
        }

		return receiveTimeout(requestId, status, timeout);
	}

	//
	// Receive a reply. The timeout is the maximum number of millisecond
	// this operation may take. 0 means polling, -1 means blocking.
	//
	synchronized InputStream receiveTimeout
		(
		 int requestId, 
		 org.omg.GIOP.ReplyStatusTypeHolder status, 
		 int timeout)
	{
		try
        {
			//
			// Read from transport until a reply with the requested
			// request ID can be found. We only receive timeout
			// milliseconds.
			//
	
			if (timeout < 0)
            {
				InputStream ret = null;

				for (;;)
                {
					// A reply may already have been read while waiting for a different request ID.
					if ((ret = findReply(requestId, status)) != null)
						break;

					//
					// A poll or a timed receive may have left a message
					// partly read: read on (a header that is already read
					// is extracted again, unchanged).
					//
					if (buf_ == null)
						setupBuffer();

					//
					// Read the header
					//
					transport_.receive(buf_, true);
					if (!buf_.is_full())
					{
						throw new InternalError();
					}
					extractHeader();

					//
					// Read the body
					//
					if (!buf_.is_full())
                    {
						transport_.receive(buf_, true);
						if (!buf_.is_full())
						{
							throw new InternalError();
						}
                    }

					execute();
                }

				return ret;
            }
			else
            {
				long before = System.currentTimeMillis();
				int elapsed = 0;
				InputStream ret = null;

				for (;;)
                {
					if ((ret = findReply(requestId, status)) != null)
						break;

					// Checked after findReply, so a reply already queued is returned even when
					// time is up. With a timeout of 0, one receive attempt is still made.
					if (elapsed > timeout)
						return null;

					if (buf_ == null)
						setupBuffer();

					//
					// Read the header
					//
					if (buf_.pos() < 12)
                    {
						int oldpos = buf_.pos();
						transport_.receive_timeout(buf_, timeout);
						// No progress means no data within the timeout. Partial data stays in buf_
						// for the next call.
						if (oldpos == buf_.pos())
							return null;

						if (buf_.is_full())
							extractHeader();
                    }

					//
					// Read the body
					//
					if (buf_.pos() >= 12)
                    {
						if (!buf_.is_full())
                        {
							int oldpos = buf_.pos();
							transport_.receive_timeout(buf_, timeout);
							if (oldpos == buf_.pos())
								return null;
                        }

						if (buf_.is_full())
							execute();
                    }

					//
					// Recalculate the elapsed time
					//
					long now = System.currentTimeMillis();
					elapsed = (int)(now - before);
                }

				return ret;
            }
        }
		catch (org.omg.CORBA.COMM_FAILURE ex)
        {
			//
			// Since an exception occurred, this GIOPClientWorker is
			// not valid any more
			//
	    client_.destroyWorker(this);
	    throw ex;
        }
    }

	//
	// Send something nonblocking
	//
	synchronized void sendNonBlocking(OutputStream out)
	{
		add(out);

		try
        {
			while (!outVec_.isEmpty())
            {
				com.veltania.OCI.Buffer buf = (com.veltania.OCI.Buffer)outVec_.firstElement();
				int oldpos = buf.pos();
				transport_.send(buf, false);
				if (oldpos == buf.pos())
					return;

				if (buf.is_full())
					outVec_.removeElementAt(0);
            }
        }
		catch (org.omg.CORBA.COMM_FAILURE ex)
        {
			//
			// Since an exception occurred, this GIOPClientWorker is
			// not valid any more
			//
			client_.destroyWorker(this);
			throw ex;
        }
	}
}
