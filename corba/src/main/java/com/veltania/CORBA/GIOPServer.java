/*
 * Holds one acceptor for a BOA and creates, on the first run, the starter that serves it, chosen
 * by the BOA's concurrency model. In the blocking model run serves a connection on the calling
 * thread when enabled and returns true; in the other listed models it only creates a threaded
 * starter and returns false. disable must come before the first run, since enabled_ reaches the
 * starter only at creation.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Acceptor;

final class GIOPServer extends Server
{
    protected void finalize()
    {
    }

    void _destroy()
    {
	if (starter_ != null) {
	    starter_._destroy();
	}
    }

    Acceptor acceptor()
    {
	return acceptor_;
    }

    boolean run()
    {
	boolean processed = false;

	switch (BOA.conc_model().value()) {
	    case ConcModel._blocking: {
		//
		// Start the work ourselves
		//
		if (starter_ == null) {
		    starter_ = new GIOPServerStarter(boa_, acceptor_, enabled_);
		}
		if (enabled_) {
		    starter_.doWork();
		}
		processed = true;
		break;
	    }

	    case ConcModel._threaded:
	    case 2:
	    case 3:
	    case 4: {
		//
		// Use a separate thread to accept all incoming connections and
		// start additional threads for servicing all RPC handles on
		// those connections.
		//
		if (starter_ == null) {
		    starter_ =
			new GIOPServerStarterThreaded(boa_, acceptor_, enabled_);
		}
		break;
	    }
	    
	    default: {
		throw new InternalError();
	    }
	}

	return processed;
    }

    void disable()
    {
	if (starter_ != null) {
	    throw new InternalError();
	}
	enabled_ = false;
    }

    private BOA boa_;
    private Acceptor acceptor_;
    private GIOPServerStarter starter_;
    private boolean enabled_ = true;

    GIOPServer(BOA boa, com.veltania.OCI.Acceptor acceptor)
    {
	boa_ = boa;
	acceptor_ = acceptor;
    }
}
