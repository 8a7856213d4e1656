/*
 * Describes one BiDir connector by id, tag and its two peers. It holds the connect callbacks it
 * was seeded with plus any added later, and runs them all when a connection is reported.
 */
package com.veltania.OCI.BiDir;

import com.veltania.CORBA.LocalObject;
import com.veltania.OCI.ConnectCB;

import java.util.Vector;

public class ConnectorInfo_impl
    extends LocalObject
    implements ConnectorInfo
{
    private int id_;
    private int tag_;
    private String localPeer_;
    private String remotePeer_;
    private com.veltania.OCI.ConnectorInfo delegate_;
    private Vector connectCBVec_;
	
    //
    // ConnectorInfo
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
	String des;
	// A null delegate_ is described as a callback connector; otherwise the delegate's description
	// follows the peers.
	if(delegate_ == null)
	{
	    des = "BiDirIOP Callback Connector\n"
		   +"local peer: "+localPeer_+"\n"
		   +"remote peer: "+remotePeer_;
	}
	else
	{
	    des = "BiDirIOP Connector\n"
		   +"local peer: "+localPeer_+"\n"
		   +"remote peer: "+remotePeer_+"\n"
		   +delegate_.describe();
	}
	return des;
    }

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
    
    ConnectorInfo_impl(
	int id,
	int tag,
	String localPeer,
	String remotePeer,
	ConnectCB[] cbs,
	com.veltania.OCI.ConnectorInfo delegate)
    {
	connectCBVec_ = new Vector();
	id_ = id;
	tag_ = tag;
	localPeer_ = localPeer;
	remotePeer_ = remotePeer;
	delegate_ = delegate;
	// The seed array is copied without the identity check of add_connect_cb, so a callback listed
	// twice stays twice.
	for(int i = 0; i < cbs.length; ++i)
	{
	    connectCBVec_.addElement(cbs[i]);
	}
    }

    /**
     * Calls each callback in list order while holding the lock; if one throws, the rest are not
     * called.
     */
    synchronized void _OB_callConnectCB(com.veltania.OCI.TransportInfo info)
    {
        int len = connectCBVec_.size();
	for(int i = 0; i < len; ++i)
	{
	    ((ConnectCB)connectCBVec_.elementAt(i)).connect_cb(info);
	}
    }
}
