/*
 * Callback that Connector_impl.connect calls with each transport it opens.
 */
package com.veltania.OCI;

public interface ConnectCB extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
    void connect_cb(TransportInfo transportInfo);
}
