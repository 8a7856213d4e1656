/*
 * Callback that Acceptor_impl.accept calls with each transport it accepts.
 */
package com.veltania.OCI;

public interface AcceptCB extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
    void accept_cb(TransportInfo transportInfo);
}
