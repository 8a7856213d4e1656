/*
 * Combines the BiDir info operations with the general OCI factory info.
 */
package com.veltania.OCI.BiDir;

public interface ConFactoryInfo
    extends ConFactoryInfoOperations,
	    com.veltania.OCI.ConFactoryInfo,
	    org.omg.CORBA.portable.IDLEntity
{}
