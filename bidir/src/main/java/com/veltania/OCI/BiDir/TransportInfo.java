/*
 * Combines the empty BiDir operations with the OCI transport info type.
 */
package com.veltania.OCI.BiDir;

public interface TransportInfo extends TransportInfoOperations, com.veltania.OCI.TransportInfo, org.omg.CORBA.portable.IDLEntity {
}
