/*
 * Builds its request stream through the Delegate and sends it in one of three ways: invoke waits
 * for the reply, send_oneway expects none, and send_deferred leaves the reply to poll_response or
 * get_response. Both reply paths end in reply, which decodes the result and then each out and
 * inout argument in list order. The two BooleanHolder fields carry the client's user exception and
 * location forward flags into the Delegate's reply handling.
 */
package com.veltania.CORBA;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;

//
// A DII request: the in and inout arguments go out by their TypeCodes,
// the return value and the inout and out arguments come back the same
// way. A user exception reply leaves an UnknownUserException in env().
//
public final class Request extends org.omg.CORBA.Request {
    private Delegate delegate_;
    private org.omg.CORBA.Object target_;
    private String operation_;
    private NVList arguments_;
    private org.omg.CORBA.NamedValue result_;
    private org.omg.CORBA.Environment env_;
    private BooleanHolder userException_ = new BooleanHolder();
    private BooleanHolder locationForward_ = new BooleanHolder();
    private GIOPClient client_; // of a deferred request until its reply is taken
    private int requestId_;

    Request(Delegate delegate, org.omg.CORBA.Object target, String operation, NVList arguments,
            org.omg.CORBA.NamedValue result, org.omg.CORBA.Environment env) {
        delegate_ = delegate;
        target_ = target;
        operation_ = operation;
        arguments_ = arguments;
        result_ = result;
        env_ = env;
    }

    /**
     * Writes, in list order, each argument whose flags have the ARG_IN bit; ARG_INOUT is 3 and
     * ARG_IN is 1, so inout arguments go out along with in ones.
     */
    private OutputStream out(boolean responseExpected) {
        OutputStream out = (OutputStream)delegate_.request(target_, operation_, responseExpected);
        for (int i = 0; i < arguments_.count(); i++) {
            NamedValue nv = (NamedValue)arguments_.items_.elementAt(i);
            if ((nv.flags() & ARG_IN.value) != 0) {
                nv.value().write_value(out);
            }
        }
        return out;
    }

    /**
     * The reading order must stay the result first, then the arguments in list order, and the
     * ARG_OUT bit is set for both out and inout. A RemarshalException sends the whole request
     * again with invoke, which waits for its reply.
     */
    private void reply(InputStream in) {
        try {
            in = delegate_.reply(in, userException_.value, locationForward_.value);
            result_.value().read_value(in, result_.value().type());
            for (int i = 0; i < arguments_.count(); i++) {
                NamedValue nv = (NamedValue)arguments_.items_.elementAt(i);
                if ((nv.flags() & ARG_OUT.value) != 0) {
                    nv.value().read_value(in, nv.value().type());
                }
            }
        } catch (ApplicationException ex) {
            env_.exception(new org.omg.CORBA.UnknownUserException());
        } catch (RemarshalException ex) {
            invoke();
        }
    }

    //
    // Takes the reply of a deferred request; a poll does not wait for it.
    //
    private boolean response(boolean poll) {
        // client_ is set only between send_deferred and the taking of its reply, so without a
        // pending deferred request this returns true at once. A null stream from the client leaves
        // client_ set for a later call, and clearing it before reply keeps a second call from
        // reading again.
        if (client_ != null) {
            InputStream in = poll ? client_.poll(requestId_, userException_, locationForward_)
                : client_.response(requestId_, userException_, locationForward_, delegate_.orb_.timeout_);
            if (in == null) {
                return false;
            }
            client_ = null;
            reply(in);
        }
        return true;
    }

    private org.omg.CORBA.Any add(String name, int flags) {
        return arguments_.add_item(name, flags).value();
    }

    public org.omg.CORBA.Object target() {
        return target_;
    }

    public String operation() {
        return operation_;
    }

    public org.omg.CORBA.NVList arguments() {
        return arguments_;
    }

    public org.omg.CORBA.NamedValue result() {
        return result_;
    }

    public org.omg.CORBA.Environment env() {
        return env_;
    }

    public org.omg.CORBA.ExceptionList exceptions() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.ContextList contexts() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Context ctx() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void ctx(org.omg.CORBA.Context ctx) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_in_arg() {
        return add(null, ARG_IN.value);
    }

    public org.omg.CORBA.Any add_named_in_arg(String name) {
        return add(name, ARG_IN.value);
    }

    public org.omg.CORBA.Any add_inout_arg() {
        return add(null, ARG_INOUT.value);
    }

    public org.omg.CORBA.Any add_named_inout_arg(String name) {
        return add(name, ARG_INOUT.value);
    }

    public org.omg.CORBA.Any add_out_arg() {
        return add(null, ARG_OUT.value);
    }

    public org.omg.CORBA.Any add_named_out_arg(String name) {
        return add(name, ARG_OUT.value);
    }

    /**
     * reply decodes the return value by the result Any's type, so that type must be set before the
     * reply arrives.
     */
    public void set_return_type(org.omg.CORBA.TypeCode tc) {
        result_.value().type(tc);
    }

    public org.omg.CORBA.Any return_value() {
        return result_.value();
    }

    public void invoke() {
        OutputStream out = out(true);
        reply(delegate_.client().request(delegate_, operation_, out, userException_, locationForward_,
                                         delegate_.orb_.timeout_));
    }

    public void send_oneway() {
        delegate_.client().oneway(delegate_, operation_, out(false));
    }

    /**
     * Keeps the client and the request id so that response can fetch this request's reply later.
     */
    public void send_deferred() {
        OutputStream out = out(true);
        IntHolder requestId = new IntHolder();
        client_ = delegate_.client();
        client_.deferred(delegate_, operation_, out, requestId);
        requestId_ = requestId.value;
    }

    public boolean poll_response() {
        return response(true);
    }

    /**
     * Returns even when the client gives back no stream, and the request then stays pending.
     */
    public void get_response() {
        response(false);
    }
}
