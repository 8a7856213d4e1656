/*
 * Owns an acceptor and the server workers made for its connections, kept in workers_, and starts
 * listening only when created active. doWork accepts one connection and serves it on the calling
 * thread, alternating getRequest and sendReply until destroyWorker has emptied workers_. _destroy
 * destroys every worker before closing the acceptor.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Acceptor;
import com.veltania.OCI.Transport;

import java.util.Vector;

class GIOPServerStarter
{

    protected void finalize()
    {
	for (int i = 0; i < workers_.size(); ++i) {
	    GIOPServerWorker w = (GIOPServerWorker)workers_.elementAt(i);
	    w._destroy();
	}
    }

    synchronized void _destroy()
    {
	for (int i = 0; i < workers_.size(); ++i) {
	    GIOPServerWorker w = (GIOPServerWorker)workers_.elementAt(i);
	    w._destroy();
	}

	workers_.removeAllElements();

	acceptor_.close();
    }

    synchronized void destroyWorker(GIOPServerWorker worker)
    {
	for (int i = 0; i < workers_.size(); ++i) {
	    GIOPServerWorker w = (GIOPServerWorker)workers_.elementAt(i);
	    if (w == worker) {
		w._destroy();
		workers_.removeElementAt(i);
		return;
	    }
	}
    }

    void doWork()
    {
	Transport transport = acceptor_.accept(true);
	if (transport != null) {
	    GIOPServerWorker worker = new GIOPServerWorker(boa_, this, transport);
	    workers_.addElement(worker);

	    for (;;) {
		if (workers_.size() == 0) {
		    break;
		}
		// This mode serves a single connection, so exactly one worker must be registered; any
		// other count is an internal error.
		if (workers_.size() != 1) {
		    throw new InternalError();
		}
		
		worker.getRequest();
		
		if (workers_.size() == 0) {
		    break;
		}
		
		if (workers_.size() != 1) {
		    throw new InternalError();
		}
		
		worker.sendReply();
	    }
	}
    }

    protected BOA boa_;
    protected Acceptor acceptor_;
    protected Vector workers_ = new Vector();

    GIOPServerStarter(BOA boa, Acceptor acceptor, boolean active)
    {
	boa_ = boa;
	acceptor_ = acceptor;

	if (active) {
	    acceptor_.listen();
	}
    }
}
