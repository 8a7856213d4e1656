/*
 * Type joining BiDir acceptor-info operations with the generic OCI acceptor info.
 */
package com.veltania.OCI.BiDir;

public interface AcceptorInfo extends com.veltania.OCI.BiDir.AcceptorInfoOperations, com.veltania.OCI.AcceptorInfo, org.omg.CORBA.portable.IDLEntity {
}
