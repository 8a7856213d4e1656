/*
 * Sends GIOP 1.0 request messages over a transport opened from a Connector and turns replies into
 * input streams plus status flags. Callers marshal arguments into an OutputStream whose front is
 * left free; offset reports how many bytes the headers need, and addHeaders later writes the
 * 12-byte message header and the request header into that space. request waits for its reply,
 * oneway and deferred send without waiting, and response and poll collect a deferred reply by
 * request id. A single worker is created under the lock on first use, its class chosen by the ORB
 * concurrency model.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Connector;
import com.veltania.OCI.ConnectorInfo;
import com.veltania.OCI.Transport;
import com.veltania.OCI.TransportInfo;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.NO_RESPONSE;

final class GIOPClient extends Client {

    /**
     * Writes both headers into the reserved front of os, leaving the marshalled body after them in
     * place, and returns the request id.
     */
    private int addHeaders(Delegate dlgt, String op, int requestID,
                           boolean oneway, OutputStream os) {
	//
	// Generate message header.
	//
	org.omg.GIOP.MessageHeader mhdr =
	    new org.omg.GIOP.MessageHeader();
	
	mhdr.magic = new char[4];
	mhdr.magic[0] = 'G';
	mhdr.magic[1] = 'I';
	mhdr.magic[2] = 'O';
	mhdr.magic[3] = 'P';
	// flag 0 declares big-endian byte order.
	mhdr.version = new org.omg.GIOP.Version((byte) 1, (byte) 0);
	mhdr.flag = 0;
	mhdr.message_type = org.omg.GIOP.MsgType._Request;
	// The size excludes the 12-byte message header, so it counts the request header plus the body.
	mhdr.message_size = os.count_ - 12;
	
	//
	// Generate request header.
	// 
	
        //
        // Extract key (unless present).
        //
        if (dlgt.key_ == null) {
            // The object key is extracted once and cached on the delegate for later requests.
            dlgt.key_ = connector_.extract_key(dlgt.ior_);
        }

	org.omg.GIOP.RequestHeader rhdr =
	    new org.omg.GIOP.RequestHeader();
	
	rhdr.service_context = new org.omg.IOP.ServiceContext[0];
	rhdr.request_id = requestID;
	// A oneway request is marked as expecting no reply.
	rhdr.response_expected = !oneway;
	rhdr.reserved = new byte[3];
	rhdr.object_key = dlgt.key_;
	rhdr.operation = op;
	rhdr.requesting_principal = new Principal();
	
	//
	// Marshal headers.
	//
	int count = os.count_;
	// The write position is rewound so the headers land in the reserved space, then restored so
	// the end of the body is kept; this works only if offset reserved exactly their size.
	os.count_ = 0;

	org.omg.GIOP.MessageHeaderHelper.write(os, mhdr);
	org.omg.GIOP.RequestHeaderHelper.write(os, rhdr);

	os.count_ = count;

	return rhdr.request_id;
    }

    // ----------------------------------------------------------------------
    // Private and protected members
    // ----------------------------------------------------------------------

    private Connector               		connector_;
    /**
     * Created on first use by getWorker and cleared by destroyWorker.
     */
    GIOPClientWorker        		worker_;

    // ----------------------------------------------------------------------
    // Private and protected methods 
    // ----------------------------------------------------------------------

    private synchronized GIOPClientWorker getWorker() {
        // Connects on first use, under the lock, so only one transport is opened.
        if (worker_ == null) {
            Transport transport = connector_.connect();
            // Blocking model gets a plain worker, threaded model a threaded one; any other model
            // is treated as impossible.
            switch (ORB.conc_model().value()) {
            case ConcModel._blocking:
                worker_ = new GIOPClientWorker(this, transport);
                break;
            case ConcModel._threaded:
                worker_ = new GIOPClientWorkerThreaded(this, transport);
                break;
            default:
                throw new InternalError();
            }
        }
        return worker_;
    }


    // ----------------------------------------------------------------------
    // Package protected and protected methods 
    // ----------------------------------------------------------------------

    GIOPClient(Connector connector) {
        connector_ = connector;
    }

    protected void finalize() {
        if (worker_ != null) {
            worker_._destroy();
        }
    }

    synchronized void destroyWorker(GIOPClientWorker worker) {
	// A worker other than the current one is ignored, so a late call naming an old worker leaves
	// its replacement running.
	if (worker_ == worker) {
            worker_._destroy();
            worker_ = null;
        }
    }

    Connector connector() {
        return connector_;
    }

    ConnectorInfo connector_info() {
        if (connector_ == null) {
            return null;
        } else {
            return connector_.get_info();
        }
    }
        
    Transport transport() {
        return getWorker().transport();
    }
        
    TransportInfo transport_info() {
        Transport transport = getWorker().transport();
        if (transport == null) {
            return null;
        } else {
            return transport.get_info();
        }
    }

    int offset(Delegate dlgt, String op) {
	//
	// Extract key (unless present).
	//
	if (dlgt.key_ == null) {
	    dlgt.key_ = connector_.extract_key(dlgt.ior_);
	}
	
	//
	// Generate partial request header.
	// 
	OutputStream os = new OutputStream(1024);
	// The first 12 bytes are skipped for the message header, so the returned count is where the
	// arguments begin.
	os.count_ = 12;
	
	org.omg.GIOP.RequestHeader rhdr =
	    new org.omg.GIOP.RequestHeader();
	
	rhdr.service_context = new org.omg.IOP.ServiceContext[0];
	// request_id and response_expected are fixed-size fields, so the values written later by
	// addHeaders take the same space.
	rhdr.request_id = 0;
	rhdr.response_expected = true;
	rhdr.reserved = new byte[3];
	rhdr.object_key = dlgt.key_;
	rhdr.operation = op;
	rhdr.requesting_principal = new Principal();
	
	//
	// Marshal headers.
	//
	org.omg.GIOP.RequestHeaderHelper.write(os, rhdr);
	
	return os.count_;
    }

    InputStream request(Delegate dlgt, String op, OutputStream os,
			BooleanHolder userException,
			BooleanHolder locationForward,
			int timeout) {
	GIOPClientWorker worker = getWorker();

	int requestID = GIOPClientWorker.getRequestId();
	addHeaders(dlgt, op, requestID, false, os);

        org.omg.GIOP.ReplyStatusTypeHolder replyStatusHolder =
	    new org.omg.GIOP.ReplyStatusTypeHolder();

	InputStream in =
            worker.sendReceiveTimeout(requestID, os, replyStatusHolder,
                                      timeout);

	// A null stream means no reply arrived in time; with a negative timeout, which waits without
	// limit, null is treated as impossible. Otherwise the pending request is dropped before
	// NO_RESPONSE is thrown.
	if (in == null) {
	    if (timeout < 0) {
		throw new InternalError(); 
	    }

	    GIOPClientWorker.discardRequest(requestID);
	    throw new NO_RESPONSE();
	}
	
	// Sets both out-flags from the reply status; the caller reads the returned stream according to
	// them.
	switch (replyStatusHolder.value.value()) {
	case org.omg.GIOP.ReplyStatusType._NO_EXCEPTION:
	    userException.value = false;
	    locationForward.value = false;
	    break;
	case org.omg.GIOP.ReplyStatusType._USER_EXCEPTION:
	    userException.value = true;
	    locationForward.value = false;
	    break;
	case org.omg.GIOP.ReplyStatusType._SYSTEM_EXCEPTION:
           Util.unmarshalSystemExceptionThrow(in);
           break;
	case org.omg.GIOP.ReplyStatusType._LOCATION_FORWARD:
	    userException.value = false;
	    locationForward.value = true;
	    break;
	default:
	    throw new InternalError();
	}
	
	return in;
    }

    void oneway(Delegate dlgt, String op, OutputStream os) {
	GIOPClientWorker worker = getWorker();

	// The request id is used only in the header, since no reply is expected.
	addHeaders(dlgt, op, GIOPClientWorker.getRequestId(), true, os);
	
        worker.sendNonBlocking(os);
    }


    void deferred(Delegate dlgt, String op, OutputStream os,
		  IntHolder requestIDHolder) {
	GIOPClientWorker worker = getWorker();

	// The id goes back to the caller, who passes it to response or poll to collect the reply.
	requestIDHolder.value = GIOPClientWorker.getRequestId();
	addHeaders(dlgt, op, requestIDHolder.value, false, os);

        worker.sendNonBlocking(os);
    }

    InputStream response(int requestID, BooleanHolder userException,
			 BooleanHolder locationForward,
			 int timeout) {
	GIOPClientWorker worker = getWorker();

        org.omg.GIOP.ReplyStatusTypeHolder replyStatusHolder =
	    new org.omg.GIOP.ReplyStatusTypeHolder();
		
	InputStream in = worker.receiveTimeout(requestID, replyStatusHolder,
                                               timeout);
	if (in == null) {
	    if (timeout < 0) {
		throw new InternalError(); 
	    }
	    
	    GIOPClientWorker.discardRequest(requestID);
	    throw new NO_RESPONSE();
	}
	
	switch (replyStatusHolder.value.value()) {
	case org.omg.GIOP.ReplyStatusType._NO_EXCEPTION:
	    userException.value = false;
	    locationForward.value = false;
	    break;
	case org.omg.GIOP.ReplyStatusType._USER_EXCEPTION:
	    userException.value = true;
	    locationForward.value = false;
	    break;
	case org.omg.GIOP.ReplyStatusType._SYSTEM_EXCEPTION:
           Util.unmarshalSystemExceptionThrow(in);
           break;
	case org.omg.GIOP.ReplyStatusType._LOCATION_FORWARD:
	    userException.value = false;
	    locationForward.value = true;
	    break;
	default:
	    throw new InternalError();
	}
	
	return in;
    }

    InputStream poll(int requestID, BooleanHolder userException,
                     BooleanHolder locationForward) {
	GIOPClientWorker worker = getWorker();

        org.omg.GIOP.ReplyStatusTypeHolder replyStatusHolder =
	    new org.omg.GIOP.ReplyStatusTypeHolder();
		
	// A timeout of 0 makes this a check without waiting; a null result leaves the request pending,
	// unlike response, which discards it.
	InputStream in = worker.receiveTimeout(requestID, replyStatusHolder, 0);
	if (in == null) {
	    return null;
	}
	
	switch (replyStatusHolder.value.value()) {
	case org.omg.GIOP.ReplyStatusType._NO_EXCEPTION:
	    userException.value = false;
	    locationForward.value = false;
	    break;
	case org.omg.GIOP.ReplyStatusType._USER_EXCEPTION:
	    userException.value = true;
	    locationForward.value = false;
	    break;
	case org.omg.GIOP.ReplyStatusType._SYSTEM_EXCEPTION:
           Util.unmarshalSystemExceptionThrow(in);
           break;
	case org.omg.GIOP.ReplyStatusType._LOCATION_FORWARD:
	    userException.value = false;
	    locationForward.value = true;
	    break;
	default:
	    throw new InternalError();
	}
	return in;
    }
}
