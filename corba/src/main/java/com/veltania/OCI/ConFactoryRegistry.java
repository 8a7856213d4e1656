/*
 * The registry type: registry operations plus CORBA object markers.
 */
package com.veltania.OCI;

public interface ConFactoryRegistry extends ConFactoryRegistryOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
}
