/*
 * A read-only description of an acceptor factory: its id, tag and text.
 */
package com.veltania.OCI;

public interface AccFactoryInfo extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
    int id();

    int tag();

    String describe();
}
