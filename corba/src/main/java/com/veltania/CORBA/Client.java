/*
 * Abstract client for sending requests, with its connector, transport and their info objects.
 * request waits up to a timeout for the reply, oneway expects none, and deferred stores a request
 * id for a later response (which waits) or poll. The BooleanHolders report a user exception or a
 * location forward.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Connector;
import com.veltania.OCI.ConnectorInfo;
import com.veltania.OCI.Transport;
import com.veltania.OCI.TransportInfo;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;

abstract class Client {
    abstract void destroyWorker(GIOPClientWorker worker);
    abstract Connector connector();
    abstract ConnectorInfo connector_info();
    abstract Transport transport();
    abstract TransportInfo transport_info();
    abstract int offset(Delegate dlgt, String op);
    abstract InputStream request(Delegate dlgt, String op, OutputStream os, BooleanHolder userException, BooleanHolder locationForward, int timeout);
    abstract void oneway(Delegate dlgt, String op, OutputStream os);
    abstract void deferred(Delegate dlgt, String op, OutputStream os, IntHolder requestIDHolder);
    abstract InputStream response(int requestID, BooleanHolder userException, BooleanHolder locationForward, int timeout);
    abstract InputStream poll(int requestID, BooleanHolder userException, BooleanHolder locationForward);
}
