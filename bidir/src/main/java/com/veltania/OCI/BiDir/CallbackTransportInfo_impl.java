/*
 * Holds the descriptive data of one callback transport: its id, tag, local and remote peer, and
 * either connector or acceptor info depending on which constructor built it. It also keeps a list
 * of close callbacks that _OB_callCloseCB invokes.
 */
package com.veltania.OCI.BiDir;

import com.veltania.CORBA.LocalObject;
import com.veltania.OCI.Acceptor;
import com.veltania.OCI.CloseCB;
import com.veltania.OCI.Connector;

import java.util.Vector;

import org.omg.CORBA.NO_RESOURCES;

public class CallbackTransportInfo_impl extends LocalObject
    implements TransportInfo
{
    public int id()
    {
        return id_;
    }
    
    public int tag()
    {
        return tag_;
    }
    
    public com.veltania.OCI.ConnectorInfo connector_info()
    {
        return connectorInfo_;
    }
    
    public com.veltania.OCI.AcceptorInfo acceptor_info()
    {
        return acceptorInfo_;
    }
    
    /**
     * The delegate's description is appended on its own line. If the delegate throws NO_RESOURCES,
     * the description ends after the peers.
     */
    public String describe()
    {
        String s =
        "BiDirIOP Callback Transport" +
        "\nlocal peer: " + localPeer_ +
        "\nremote peer: " + remotePeer_;
        try
        {
            s += '\n' + delegate_.describe();
        }
        catch(NO_RESOURCES ex)
        {
            // If we don't have resources left to make the call,
            // simply ignore the description of the delegate.
        }
        return s;
    }
    
    /**
     * Duplicates are detected by identity, so adding the same callback object twice keeps one
     * entry.
     */
    public synchronized void add_close_cb(CloseCB cb)
    {
        int size = closeCBVec_.size();
        for(int i = 0; i < size; i++)
        {
            if(closeCBVec_.elementAt(i) == cb)
                return;
        }
        
        closeCBVec_.addElement(cb);
    }
    
    /**
     * Removes the identical callback if present and does nothing otherwise.
     */
    public synchronized void remove_close_cb(CloseCB cb)
    {
        int size = closeCBVec_.size();
        for(int i = 0; i < size; i++)
        {
            if(closeCBVec_.elementAt(i) == cb)
            {
                closeCBVec_.removeElementAt(i);
                return;
            }
        }
    }

    //
    // Package-private methods and constructors
    //
    
    CallbackTransportInfo_impl(
	int id, int tag, String localPeer, String remotePeer,
        Connector connector, com.veltania.OCI.TransportInfo delegate)
    {
        closeCBVec_ = new Vector();
        
        id_ = id;
        tag_ = tag;
        localPeer_ = localPeer;
        remotePeer_ = remotePeer;
        connectorInfo_ = connector.get_info();
        delegate_ = delegate;
    }
    
    CallbackTransportInfo_impl(
	int id, int tag, String localPeer, String remotePeer,
        Acceptor acceptor, com.veltania.OCI.TransportInfo delegate)
    {
        closeCBVec_ = new Vector();
        
        id_ = id;
        tag_ = tag;
        localPeer_ = localPeer;
        remotePeer_ = remotePeer;
        acceptorInfo_ = acceptor.get_info();
        delegate_ = delegate;
    }
    
    /**
     * Calls each callback in the order it was added while holding this object's lock. An exception
     * from one callback propagates and skips the rest.
     */
    synchronized void _OB_callCloseCB(com.veltania.OCI.TransportInfo transInfo)
    {
        int size = closeCBVec_.size();        
        for(int i = 0; i < size; i++)
            ((CloseCB)closeCBVec_.elementAt(i)).close_cb(transInfo);
    }
    
    //
    // Private members
    //
    private int id_;
    private int tag_;
    private String localPeer_;
    private String remotePeer_;
    private com.veltania.OCI.ConnectorInfo connectorInfo_;
    private com.veltania.OCI.AcceptorInfo acceptorInfo_;
    private com.veltania.OCI.TransportInfo delegate_;
    private Vector closeCBVec_;
}
