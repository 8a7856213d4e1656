/*
 * Builds its ConnectorInfo once, at construction. On each connect it either reuses an incoming
 * connection that the TransportManager finds, or wraps a fresh delegate transport as an outgoing
 * one. The TransportManager supplies the plug-in id, the tag and the local peer, and records each
 * outgoing transport created here.
 */
package com.veltania.OCI.BiDir;

import com.veltania.BiDirIOP.ProfileBody;
import com.veltania.BiDirIOP.ProfileBodyHelper;
import com.veltania.CORBA.InputStream;
import com.veltania.CORBA.LocalObject;
import com.veltania.OCI.Buffer;
import com.veltania.OCI.ConnectCB;
import com.veltania.OCI.Connector;
import com.veltania.OCI.Transport;

import org.omg.IOP.IOR;

//
// Connects to the peer of one BiDir profile: through the delegate connector
// for a profile with nested profiles, else over the connection on which
// that peer called us (a callback).
//
public class Connector_impl extends LocalObject implements Connector {
    private TransportManager transportManager_;
    private String peer_;
    private Connector delegate_;
    private ConnectorInfo_impl info_;

    /**
     * A callback connector throws COMM_FAILURE when that peer has no incoming connection.
     * Otherwise the delegate connects first, the wrapped transport sends our peer id, and only
     * then do the connect callbacks run with its info.
     */
    public Transport connect() {
        if (delegate_ == null) {
            return transportManager_.callbackTransport(this, peer_);
        }
        Transport transport = transportManager_.addOutgoingTransport(this, peer_, delegate_.connect());
        info_._OB_callConnectCB(transport.get_info());
        return transport;
    }

    /**
     * Profile data is a CDR encapsulation, so its byte-order octet is read before the body. The
     * first profile with this plug-in's tag is used, and null means no profile has that tag.
     */
    public byte[] extract_key(IOR ior) {
        for (int i = 0; i < ior.profiles.length; i++) {
            if (ior.profiles[i].tag == transportManager_.tag()) {
                byte[] data = ior.profiles[i].profile_data;
                InputStream in = new InputStream(new Buffer(data, data.length));
                in._OB_readEndian();
                return ProfileBodyHelper.read(in).object_key;
            }
        }
        return null;
    }

    public com.veltania.OCI.ConnectorInfo get_info() {
        return info_;
    }

    // Same peer and same delegate endpoint.
    public boolean equal(Connector connector) {
        if (!(connector instanceof Connector_impl)) {
            return false;
        }
        Connector_impl c = (Connector_impl)connector;
        return peer_.equals(c.peer_) && (delegate_ == null ? c.delegate_ == null
                                         : c.delegate_ != null && delegate_.equal(c.delegate_));
    }

    Connector_impl(TransportManager transportManager, ProfileBody body, ConnectCB[] cbs, Connector delegate) {
        transportManager_ = transportManager;
        peer_ = body.peer;
        delegate_ = delegate;
        info_ = new ConnectorInfo_impl(transportManager.id(), transportManager.tag(), transportManager.peer(), peer_,
                                       cbs, delegate == null ? null : delegate.get_info());
    }
}
