/*
 * Opens transports to one endpoint, extracts object keys and compares connectors.
 */
package com.veltania.OCI;

public interface ConnectorOperations {
    Transport connect();

    byte[] extract_key(org.omg.IOP.IOR ior);

    ConnectorInfo get_info();

    boolean equal(Connector connector);
}
