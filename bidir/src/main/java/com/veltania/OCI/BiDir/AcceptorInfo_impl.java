/*
 * Describes a BiDir acceptor and keeps its accept callbacks. A null delegate marks a callback
 * acceptor; otherwise the wrapped acceptor's info is appended to describe(). Adding, removing and
 * invoking callbacks share the object's lock.
 */
package com.veltania.OCI.BiDir;

import com.veltania.OCI.AcceptCB;

import java.util.Vector;

public class AcceptorInfo_impl extends com.veltania.CORBA.LocalObject implements AcceptorInfo {
    public int id() {
        return id_;
    }

    public int tag() {
        return tag_;
    }

    /**
     * Example: a callback acceptor with peer p describes itself as two lines, the kind line and
     * "local peer: p".
     */
    public String describe() {
        String s = "";
        if(delegate_ == null) {
            s += "BiDirIOP Callback Acceptor";
        } else {
            s += "BiDirIOP Acceptor";
        }
        s += "\nlocal peer: " + localPeer_;
        if(delegate_ != null) {
            s += '\n' + delegate_.describe();
        }
        return s;
    }

    /**
     * Duplicates are judged by reference, so adding the same callback twice registers it once.
     */
    public synchronized void add_accept_cb(AcceptCB cb) {
        int size = acceptCBVec_.size();
        for(int i = 0; i < size; ++i) {
            if(acceptCBVec_.elementAt(i) == cb) {
                return;
            }
        }
        acceptCBVec_.addElement(cb);
    }

    /**
     * Removes the first match only; an unregistered callback is silently ignored.
     */
    public synchronized void remove_accept_cb(AcceptCB cb) {
        int size = acceptCBVec_.size();
        for(int i = 0; i < size; ++i) {
            if(acceptCBVec_.elementAt(i) == cb) {
                acceptCBVec_.removeElementAt(i);
                return;
            }
        }
    }

    AcceptorInfo_impl(int id, int tag, String localPeer, com.veltania.OCI.AcceptorInfo delegate) {
        id_ = id;
        tag_ = tag;
        localPeer_ = localPeer;
        delegate_ = delegate;
        acceptCBVec_ = new Vector();
    }

    /**
     * Calls run in registration order while holding the lock. An exception from one callback skips
     * the rest and reaches the caller.
     */
    synchronized void _OB_callAcceptCB(com.veltania.OCI.TransportInfo tinfo) {
        int size = acceptCBVec_.size();
        for(int i = 0; i < size; ++i) {
            ((AcceptCB)acceptCBVec_.elementAt(i)).accept_cb(tinfo);
        }
    }

    private int id_;
    private int tag_;
    private String localPeer_;
    private com.veltania.OCI.AcceptorInfo delegate_;
    private Vector acceptCBVec_;
}
