/*
 * Holds a connector factory's id, tag and local peer, and describes itself by putting its own
 * header before the delegate's description. It also keeps a synchronized list of connect callbacks
 * that callers can add, remove and copy out.
 */
package com.veltania.OCI.BiDir;

import com.veltania.CORBA.LocalObject;
import com.veltania.OCI.ConnectCB;

import java.util.Vector;

public class ConFactoryInfo_impl
    extends LocalObject
    implements ConFactoryInfo
{
    private int id_;
    private int tag_;
    private String localPeer_;
    private com.veltania.OCI.ConFactoryInfo delegate_;
    private Vector connectCBVec_;
	
    //
    // ConFactoryInfo
    //
	
    public int id()
    {
	return id_;
    }
	
    public int tag()
    {
	return tag_;
    }
	
    public String describe()
    {
	StringBuffer buf = new StringBuffer();
	buf.append("BiDirIOP Connector Factory\n");
	buf.append("local peer: ");
	buf.append(localPeer_);
	buf.append('\n');
	// delegate_ must be non-null here, or describe fails.
	buf.append(delegate_.describe());
	return buf.toString();
    }

    /**
     * Compares by identity, so adding the same callback object twice keeps one entry.
     */
    public synchronized void add_connect_cb(ConnectCB cb)
    {
	int len = connectCBVec_.size();
	for(int i = 0; i < len; ++i)
	{
	    if(connectCBVec_.elementAt(i) == cb)
	    {
		return;
	    }
	}
	connectCBVec_.addElement(cb);
    }

    public synchronized void remove_connect_cb(ConnectCB cb)
    {
	int len = connectCBVec_.size();
	for(int i = 0; i < len; ++i)
	{
	    if(connectCBVec_.elementAt(i) == cb)
	    {
		connectCBVec_.removeElementAt(i);
		return;
	    }
	}
    }

    //
    // Package protected operations
    //
    
    ConFactoryInfo_impl(
	int id,
	int tag,
	String localPeer,
	com.veltania.OCI.ConFactoryInfo delegate)
    {
	connectCBVec_ = new Vector();
	id_ = id;
	tag_ = tag;
	localPeer_ = localPeer;
	delegate_ = delegate;
    }

    /**
     * Copies the callbacks into a new array under the lock, so later add or remove calls don't
     * change a sequence already handed out.
     */
    synchronized ConnectCB[] _OB_getConnectCBSeq()
    {
	int len = connectCBVec_.size();
	ConnectCB[] seq = new ConnectCB[len];
	for(int i = 0; i < len; ++i)
	{
	    seq[i] = (ConnectCB)connectCBVec_.elementAt(i);
	}
	return seq;
    }
}
