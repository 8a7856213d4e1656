/*
 * A local protocol policy that holds the tag given at construction; nothing in the class changes
 * the tag afterwards.
 */
package com.veltania.OB;

public final class ProtocolPolicy_impl extends com.veltania.CORBA.LocalObject implements ProtocolPolicy {
    private int value_;

    public ProtocolPolicy_impl(int value) {
        value_ = value;
    }

    public int value() {
        return value_;
    }

    public int policy_type() {
        // The same type number that the ProtocolPolicy interface's comment gives.
        return 1330577410;
    }

    public org.omg.CORBA.Policy copy() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void destroy() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
