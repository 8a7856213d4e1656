/*
 * The registry type: registry operations plus CORBA object markers.
 */
package com.veltania.OCI;

public interface AccFactoryRegistry extends AccFactoryRegistryOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
}
