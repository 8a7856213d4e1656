/*
 * Keeps one GIOPServer per added acceptor and a table from object keys to servants. _OB_connect
 * gives a servant a new numeric key, has every current acceptor add its profile to a fresh IOR,
 * and attaches a Delegate built on that IOR. _OB_find looks servants up by the key taken from
 * incoming requests. impl_is_ready serves until deactivate_impl sets the flag, notifies waiters
 * and closes each acceptor. Acceptors added after a servant is connected are not in that servant's
 * IOR.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Acceptor;
import com.veltania.OCI.ProfileInfo;

import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.SystemException;

//
// The object adapter: a GIOPServer for each acceptor, and the servants,
// found by their object keys.
//
public final class BOA {
    /**
     * This static field is shared by every BOA, and impl_is_ready reads it to choose how to serve.
     */
    static ConcModel concModel_ = ConcModel.blocking;

    private ORB orb_;
    private Vector servers_ = new Vector();
    private Hashtable servants_ = new Hashtable();
    /**
     * The decimal text of this counter is the key, so the first servant gets "0" and the next "1".
     */
    private int nextKey_;
    private boolean deactivated_;

    BOA(ORB orb) {
        orb_ = orb;
    }

    public static ConcModel conc_model() {
        return concModel_;
    }

    ORB orb() {
        return orb_;
    }

    public synchronized void add_acceptor(Acceptor acceptor) {
        servers_.addElement(new GIOPServer(this, acceptor));
    }

    //
    // Serves requests until deactivate_impl(). The blocking model runs
    // the servers in turn in this thread; the threaded one starts them and
    // waits.
    //
    public void impl_is_ready() {
        // After the servers' run() calls, the wait loop re-checks the flag on each wake, so a
        // spurious wakeup does not return early.
        if (concModel_ == ConcModel.threaded) {
            synchronized (this) {
                for (int i = 0; i < servers_.size(); i++) {
                    ((GIOPServer)servers_.elementAt(i)).run();
                }
                while (!deactivated_) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
            return;
        }
        // In the blocking model each server's run() is called in turn, again and again, until the
        // flag is set.
        while (!deactivated_) {
            for (int i = 0; i < servers_.size() && !deactivated_; i++) {
                try {
                    ((GIOPServer)servers_.elementAt(i)).run();
                } catch (org.omg.CORBA.COMM_FAILURE ex) {
                    // A COMM_FAILURE after deactivation ends serving quietly; one that comes
                    // before deactivation is rethrown.
                    if (!deactivated_) {
                        throw ex;
                    }
                }
            }
        }
    }

    public synchronized void deactivate_impl() {
        deactivated_ = true;
        notifyAll();
        for (int i = 0; i < servers_.size(); i++) {
            GIOPServer server = (GIOPServer)servers_.elementAt(i);
            server._destroy();
            // A connection to the acceptor itself is opened and closed before the acceptor is
            // closed; a SystemException here is ignored, so every acceptor still gets closed.
            try {
                server.acceptor().connect_self().close();
            } catch (SystemException ex) {
            }
            server.acceptor().close();
        }
    }

    synchronized void _OB_connect(org.omg.CORBA.portable.ObjectImpl servant) {
        // The key bytes come from the default charset, and _OB_find rebuilds the String with the
        // same charset, so lookups match.
        byte[] key = Integer.toString(nextKey_++).getBytes();
        org.omg.IOP.IORHolder ior =
            new org.omg.IOP.IORHolder(new org.omg.IOP.IOR(servant._ids()[0], new org.omg.IOP.TaggedProfile[0]));
        ProfileInfo info = new ProfileInfo(key, (byte)1, (byte)0, new org.omg.IOP.TaggedComponent[0]);
        for (int i = 0; i < servers_.size(); i++) {
            ((GIOPServer)servers_.elementAt(i)).acceptor().add_profiles(info, ior);
        }
        servant._set_delegate(new Delegate(orb_, ior.value, new org.omg.CORBA.Policy[0]));
        // Servants are stored under a String key, because byte arrays would compare by identity in
        // the table.
        servants_.put(new String(key), servant);
    }

    org.omg.CORBA.portable.InvokeHandler _OB_find(byte[] key) {
        return (org.omg.CORBA.portable.InvokeHandler)servants_.get(new String(key));
    }
}
