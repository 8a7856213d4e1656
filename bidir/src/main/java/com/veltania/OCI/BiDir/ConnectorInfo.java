/*
 * Combines the BiDir connector info operations with the general OCI connector info.
 */
package com.veltania.OCI.BiDir;

public interface ConnectorInfo
    extends ConnectorInfoOperations,
	    com.veltania.OCI.ConnectorInfo,
	    org.omg.CORBA.portable.IDLEntity
{}
