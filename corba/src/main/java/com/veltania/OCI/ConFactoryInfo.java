/*
 * Describes a connector factory and manages the connect callbacks it holds.
 */
package com.veltania.OCI;

public interface ConFactoryInfo extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
    int id();

    int tag();

    String describe();

    void add_connect_cb(ConnectCB cb);

    void remove_connect_cb(ConnectCB cb);
}
