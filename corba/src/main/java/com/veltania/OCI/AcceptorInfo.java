/*
 * Describes an acceptor and lets callers register or drop accept callbacks on it.
 */
package com.veltania.OCI;

public interface AcceptorInfo extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
    int id();

    int tag();

    String describe();

    void add_accept_cb(AcceptCB cb);

    void remove_accept_cb(AcceptCB cb);
}
