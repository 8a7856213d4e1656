/*
 * Joins the transport operations with the CORBA Object and IDLEntity interfaces into one type.
 */
package com.veltania.OCI;

public interface Transport extends TransportOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
}
