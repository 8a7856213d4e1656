/*
 * Accepts connections on a background thread, started only when active, and gives each one its own
 * GIOPServerWorkerThreaded, registered in workers_ under the monitor that destroyWorker and
 * _destroy also hold. The loop ends once _destroy has run or accept throws COMM_FAILURE.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Acceptor;
import com.veltania.OCI.Transport;

final class GIOPServerStarterThreaded extends GIOPServerStarter
{
    private static final class StarterThread extends Thread
    {

	    private GIOPServerStarterThreaded owner;
	
	    public void run() {	    
		    owner.starterRun();
	    }

	    StarterThread(GIOPServerStarterThreaded owner)
	    {
		this.owner = owner;
	    }    
    }

    GIOPServerStarterThreaded(BOA boa,
			      Acceptor acceptor,
			      boolean active)
    {
	super(boa, acceptor, active);

	Thread thread = new StarterThread(this);
	if (active) {
	    thread.start();
	}	
    }

    protected void finalize()
    {
	if (!destroy_) {
	    throw new InternalError();
	}
    }

    synchronized void _destroy()
    {
        destroy_ = true;
	super._destroy();
    }

    public void starterRun()
    {
	while (!destroy_) {
	    try {
		Transport transport = acceptor_.accept(true);
		// A connection accepted after _destroy is closed instead of being registered with a
		// starter that is shutting down.
		if (destroy_) {
		    if (transport != null) {
			transport.close();
		    }
		    break;
		} 
		if (transport != null) {
		    synchronized (this) {
			workers_.addElement(new GIOPServerWorkerThreaded(boa_, this, transport));
		    }
		}
	    } catch(org.omg.CORBA.COMM_FAILURE ex) {
		break;
	    }
	}
    }

    /**
     * Volatile so the starter thread sees the flag set in _destroy without taking the lock.
     */
    private volatile boolean destroy_ = false;
}
