/*
 * Dispatches incoming calls by operation name: add returns a + b after an optional delay, call
 * makes a nested add(20, 22) on a passed reference, fail answers with a user exception reply, sys
 * throws a system exception and ping counts calls. On the calling side, call writes and sends one
 * request, rebuilding it whenever the ORB raises RemarshalException, and add wraps call for the
 * add operation.
 */
package com.veltania.CORBA;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

// A servant as an IDL compiler's skeleton would be, and the calls a stub makes.
class Echo extends org.omg.CORBA.portable.ObjectImpl implements org.omg.CORBA.portable.InvokeHandler {
    /**
     * Repository id written at the start of the fail reply; tests compare
     * ApplicationException.getId with it.
     */
    static final String FAILURE = "IDL:test/Failure:1.0";
    /**
     * volatile because the servant runs on ORB threads while tests read pings and change delay.
     */
    volatile int pings;
    volatile int delay;

    public String[] _ids() {
        return new String[] { "IDL:test/Echo:1.0" };
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        OutputStream out;
        switch (op) {
        case "add":
            // Both arguments are read before the sleep, so the delay only postpones the reply.
            int a = in.read_long(), b = in.read_long();
            sleep(delay);
            out = rh.createReply();
            out.write_long(a + b);
            return out;
        case "call":
            out = rh.createReply();
            // Reads a reference and makes a nested two-way add on it, so the reply is 20 + 22 = 42
            // from that other servant.
            out.write_long(add(in.read_Object(), 20, 22));
            return out;
        case "fail":
            // An exception reply starts with the exception's repository id, then its members; here
            // the one member is the string the caller sent.
            out = rh.createExceptionReply();
            out.write_string(FAILURE);
            out.write_string(in.read_string());
            return out;
        case "sys":
            // Thrown from the servant, it reaches the caller as NO_PERMISSION with minor 7 and
            // COMPLETED_NO.
            throw new org.omg.CORBA.NO_PERMISSION(7, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        case "ping":
            pings++;
            // No reply stream is built; ping is sent oneway.
            return null;
        default:
            // Any other operation name raises BAD_OPERATION.
            throw new org.omg.CORBA.BAD_OPERATION();
        }
    }

    static void sleep(int ms) {
        try {
            // An interrupt ends the sleep early and is otherwise ignored.
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Writes a request's arguments; tests pass it as a lambda to call.
     */
    interface Body {
        void write(OutputStream out);
    }

    static InputStream call(org.omg.CORBA.Object obj, String op, boolean twoway, Body body) throws ApplicationException {
        org.omg.CORBA.portable.ObjectImpl o = (org.omg.CORBA.portable.ObjectImpl)obj;
        // RemarshalException means the request must be sent again, as after a location forward, so
        // each pass builds a new stream and writes the body anew.
        for (;;) {
            try {
                OutputStream out = o._request(op, twoway);
                body.write(out);
                // For a two-way call this returns the reply stream to read results from; a user
                // exception reply comes out as ApplicationException.
                return o._invoke(out);
            } catch (RemarshalException ex) {
            }
        }
    }

    static int add(org.omg.CORBA.Object obj, int a, int b) {
        try {
            // For a = 2 and b = 3, the two longs are written and the reply's long, 5, is read
            // back.
            return call(obj, "add", true, out -> { out.write_long(a); out.write_long(b); }).read_long();
        } catch (ApplicationException ex) {
            // add declares no user exceptions, so any that arrives fails the test as an
            // AssertionError.
            throw new AssertionError(ex);
        }
    }
}
