/*
 * Joins the transport info operations with the CORBA Object and IDLEntity interfaces.
 */
package com.veltania.OCI;

public interface TransportInfo extends TransportInfoOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
}
