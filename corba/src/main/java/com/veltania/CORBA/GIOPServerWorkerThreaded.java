package com.veltania.CORBA;

import com.veltania.OCI.Transport;

//
// A server worker with a thread of its own that reads the requests on
// its connection and sends their replies.
//
final class GIOPServerWorkerThreaded extends GIOPServerWorker {
    private volatile boolean destroy_;

    GIOPServerWorkerThreaded(BOA boa, GIOPServerStarter starter, Transport transport) {
        super(boa, starter, transport);
        new Thread(this::run, "GIOPServerWorker").start();
    }

    void _destroy() {
        // Set before the base class tears down, so the thread stops looping once its current
        // getRequest or sendReply returns.
        destroy_ = true;
        super._destroy();
    }

    private void run() {
        while (!destroy_) {
            getRequest();
            sendReply();
        }
    }
}
