/*
 * The connector type: connector operations plus CORBA object markers.
 */
package com.veltania.OCI;

public interface Connector extends ConnectorOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
}
