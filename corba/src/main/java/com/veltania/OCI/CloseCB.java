/*
 * Callback that Transport_impl.close calls once, before the socket closes.
 */
package com.veltania.OCI;

public interface CloseCB extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
    void close_cb(TransportInfo transportInfo);
}
