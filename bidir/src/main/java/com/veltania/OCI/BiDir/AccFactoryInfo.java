/*
 * Type joining BiDir acceptor-factory-info operations with the generic OCI acceptor factory info.
 */
package com.veltania.OCI.BiDir;

public interface AccFactoryInfo extends com.veltania.OCI.BiDir.AccFactoryInfoOperations, com.veltania.OCI.AccFactoryInfo, org.omg.CORBA.portable.IDLEntity {
}
