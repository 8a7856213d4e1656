/*
 * Stands behind an object reference, holding its IOR and policies and routing stub requests to a
 * client that the ORB returns for the IOR on first use. request() makes a RequestStream whose
 * write position starts at the client's offset, and the stub then writes the arguments. invoke()
 * either sends the stream oneway or waits and passes the reply to reply(). A location forward
 * swaps in the new IOR and drops the cached client, so the stub's retry reaches the new target.
 * Equivalence and hashing are decided by the ORB's connection factory for the IOR.
 */
package com.veltania.CORBA;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.IOP.IOR;

//
// The delegate of an object reference: it sends the stubs' requests
// through the GIOPClient that the ORB shares among all references to
// the same endpoint.
//
public final class Delegate extends org.omg.CORBA.portable.Delegate {
    ORB orb_;
    IOR ior_;
    /**
     * This is cleared together with the client when a forward changes the IOR.
     */
    byte[] key_;
    private org.omg.CORBA.Policy[] policies_;
    private GIOPClient client_;

    /**
     * The stream carries the operation name and the oneway flag from request() to invoke(), which
     * casts it back, so only streams made by request() may be passed to invoke().
     */
    private static final class RequestStream extends OutputStream {
        String op_;
        boolean responseExpected_;

        RequestStream(String op, boolean responseExpected) {
            super(1024);
            op_ = op;
            responseExpected_ = responseExpected;
        }
    }

    Delegate(ORB orb, IOR ior, org.omg.CORBA.Policy[] policies) {
        orb_ = orb;
        ior_ = ior;
        policies_ = policies;
    }

    /**
     * The client is fetched lazily and cached under the same lock that the forward reset in
     * reply() uses.
     */
    synchronized GIOPClient client() {
        if (client_ == null) {
            client_ = orb_._OB_client(ior_, policies_);
        }
        return client_;
    }

    //
    // Hands a reply to the stub: a user exception becomes an
    // ApplicationException; a location forward replaces the IOR and has
    // the stub send again.
    //
    InputStream reply(InputStream in, boolean userException, boolean locationForward)
        throws ApplicationException, RemarshalException {
        in.orb_ = orb_;
        if (locationForward) {
            // The forward's body is the new IOR. The stub retries on RemarshalException, and
            // client() then asks the ORB for a client to the new target.
            IOR ior = org.omg.IOP.IORHelper.read(in);
            synchronized (this) {
                ior_ = ior;
                key_ = null;
                client_ = null;
            }
            throw new RemarshalException();
        }
        if (userException) {
            // The repository id is read and the position is rewound, so the ApplicationException's
            // stream still starts at the id for the stub's helper.
            int pos = in.pos_;
            String id = in.read_string();
            in.pos_ = pos;
            throw new ApplicationException(id, in);
        }
        return in;
    }

    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object self, String op, boolean responseExpected) {
        RequestStream out = new RequestStream(op, responseExpected);
        // The arguments are written after the first offset bytes, which the client sets aside for
        // this operation.
        out.count_ = client().offset(this, op);
        return out;
    }

    public org.omg.CORBA.portable.InputStream invoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.OutputStream os)
        throws ApplicationException, RemarshalException {
        RequestStream out = (RequestStream)os;
        if (!out.responseExpected_) {
            client().oneway(this, out.op_, out);
            return null;
        }
        BooleanHolder userException = new BooleanHolder();
        BooleanHolder locationForward = new BooleanHolder();
        // orb_.timeout_ bounds the wait, and the holders the client sets choose the outcome in
        // reply().
        InputStream in = client().request(this, out.op_, out, userException, locationForward, orb_.timeout_);
        return reply(in, userException.value, locationForward.value);
    }

    public void releaseReply(org.omg.CORBA.Object self, org.omg.CORBA.portable.InputStream in) {
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        if (other == null) {
            return false;
        }
        // other's delegate must be of this class because it is cast; the factory for this IOR
        // compares the two IORs, and no factory means not equivalent.
        IOR ior = ((Delegate)((org.omg.CORBA.portable.ObjectImpl)other)._get_delegate()).ior_;
        com.veltania.OCI.ConFactory factory = orb_._OB_factory(ior_);
        return factory != null && factory.equivalent(ior_, ior);
    }

    public int hash(org.omg.CORBA.Object self, int maximum) {
        return orb_._OB_factory(ior_).hash(ior_, maximum);
    }

    public org.omg.CORBA.Object set_policy_override(org.omg.CORBA.Object self, org.omg.CORBA.Policy[] policies,
                                                     org.omg.CORBA.SetOverrideType type) {
        // The result is a new reference on the same IOR with only the given policies; type is not
        // used, and this reference keeps its own policies.
        return new ObjectRef(new Delegate(orb_, ior_, policies));
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb_;
    }

    /**
     * References are not counted: duplicate returns the same object and release does nothing.
     */
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    public void release(org.omg.CORBA.Object self) {
    }

    public boolean is_a(org.omg.CORBA.Object self, String id) {
        // Only an exact match with the IOR's type id counts; base interfaces are not checked.
        return ior_.type_id.equals(id);
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        return false;
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String op) {
        // The dynamic request has no context, no arguments and an empty Any as its result.
        return create_request(self, null, op, orb_.create_list(0), orb_.create_named_value(null, orb_.create_any(), 0));
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
                                                org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result) {
        // args must be this package's NVList, because it is cast to it.
        return new Request(this, self, op, (NVList)args, result, orb_.create_environment());
    }

    // Every user exception is an UnknownUserException and no context is sent: the lists change nothing.
    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String op,
                                                org.omg.CORBA.NVList args, org.omg.CORBA.NamedValue result,
                                                org.omg.CORBA.ExceptionList excepts, org.omg.CORBA.ContextList contexts) {
        return create_request(self, ctx, op, args, result);
    }
}
