/*
 * A plug-in type that builds connectors for an IOR under the given policies and compares or hashes
 * IORs; its id and tag identify it.
 */
package com.veltania.OCI;

public interface ConFactory extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
    int id();

    int tag();

    Connector[] create_connectors(org.omg.IOP.IOR ior, org.omg.CORBA.Policy[] policies);

    boolean equivalent(org.omg.IOP.IOR ior1, org.omg.IOP.IOR ior2);

    int hash(org.omg.IOP.IOR ior, int maximum);

    ConFactoryInfo get_info();
}
