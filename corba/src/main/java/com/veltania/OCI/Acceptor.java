/*
 * The acceptor type: acceptor operations plus CORBA object markers.
 */
package com.veltania.OCI;

public interface Acceptor extends AcceptorOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
}
