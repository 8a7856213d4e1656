/*
 * Queries on a transport: id, tag, connector and acceptor info, a text description, and adding or
 * removing close callbacks.
 */
package com.veltania.OCI;

public interface TransportInfoOperations {
    int id();

    int tag();

    ConnectorInfo connector_info();

    AcceptorInfo acceptor_info();

    String describe();

    void add_close_cb(CloseCB cb);

    void remove_close_cb(CloseCB cb);
}
