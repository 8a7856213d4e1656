package com.veltania.OCI.BiDir;

interface TransportObserver {
    // The first callback message arrived on the transport.
    void callbackConnection(ActiveTransport transport);

    /**
     * Takes the transport, so one observer can watch several transports.
     */
    void shutdown(ActiveTransport transport);
}
