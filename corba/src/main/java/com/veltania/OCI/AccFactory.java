/*
 * A plug-in type that reports its id and profile tag and builds acceptors from named parameters.
 */
package com.veltania.OCI;

public interface AccFactory extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
    int id();

    int tag();

    AccFactoryInfo get_info();

    Acceptor create_acceptor(Param[] params) throws InvalidParam;
}
