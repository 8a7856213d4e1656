/*
 * Creates BiDir connectors from an IOR by decoding each profile whose tag matches its own into a
 * ProfileBody. Any profiles nested in that body go to a delegate factory, whose connectors are
 * wrapped. A TransportManager made from the id, tag and local peer supplies id() and tag() and
 * goes into every Connector_impl. Equivalence decodes the matching profiles of two IORs and pairs
 * them one to one, comparing nested profiles through the delegate; hashing is left to the
 * delegate.
 */
package com.veltania.OCI.BiDir;

import com.veltania.BiDirIOP.ProfileBody;
import com.veltania.BiDirIOP.ProfileBodyHelper;
import com.veltania.CORBA.InputStream;
import com.veltania.CORBA.LocalObject;
import com.veltania.OB.Assert;
import com.veltania.OB.ProtocolPolicyHelper;
import com.veltania.OB.ProtocolPolicyOperations;
import com.veltania.OCI.Buffer;
import com.veltania.OCI.ConFactory;
import com.veltania.OCI.ConnectCB;
import com.veltania.OCI.Connector;

import java.util.Vector;

import org.omg.CORBA.Policy;
import org.omg.IOP.IOR;

public class ConFactory_impl
    extends LocalObject
    implements ConFactory
{
    private TransportManager transportManager_;
    private ConFactory delegate_;
    private ConFactoryInfo_impl info_;

    /**
     * Bodies match when GIOP major and minor, peer string, object key bytes and nested profile
     * count all agree, and, when there are nested profiles, the delegate calls the two lists
     * equivalent.
     */
    private boolean compareBodies(ProfileBody b1, ProfileBody b2)
    {
	if(b1.giop_version.major != b2.giop_version.major || 
	   b1.giop_version.minor != b2.giop_version.minor)
	{
	    return false;
	}
	else if(!b1.peer.equals(b2.peer))
	{
	    return false;
	}
	else
	{
	    if(b1.object_key.length != b2.object_key.length)
	    {
		return false;
	    }
	    
	    for(int i = 0; i < b1.object_key.length; i++)
	    {
		if(b1.object_key[i] != b2.object_key[i])
		{
		    return false;
		}
	    }
	    
	    if(b1.profiles.length != b2.profiles.length)
	    {
		return false;
	    }
	    else if(b1.profiles.length > 0)
	    {
		// Wraps each nested profile list in a temporary IOR because the delegate's equivalent
		// works on whole IORs.
		IOR ior1 = new IOR();
		ior1.type_id = "";
		ior1.profiles = b1.profiles;
		
		IOR ior2 = new IOR();
		ior2.type_id = "";
		ior2.profiles = b2.profiles;

		if(!delegate_.equivalent(ior1, ior2))
		{
		    return false;
		}
	    }
	}
	return true;
    }

    //
    // ConFactory
    //

    public int id()
    {
        return transportManager_.id();
    }

    public int tag()
    {
        return transportManager_.tag();
    }

    public Connector[] create_connectors(IOR ior, Policy[] policies)
    {
	// Any policy of type 1330577410 is narrowed and must carry this factory's tag; one that
	// doesn't makes the call yield no connectors at all.
	for(int i = 0; i < policies.length; ++i)
	{
	    if(policies[i].policy_type() == 1330577410)
	    {
		ProtocolPolicyOperations policy = 
		    ProtocolPolicyHelper.narrow(policies[i]);
		if(policy.value() != tag())
		{
		    return new Connector[0];
		}
	    }
	}

	// Takes one snapshot of the callbacks for every connector built by this call.
	ConnectCB[] cbs = info_._OB_getConnectCBSeq();
	Vector connectorVec = new Vector();
	for(int i = 0; i < ior.profiles.length; ++i)
	{
	    if(ior.profiles[i].tag == tag())
	    {
		byte[] data = ior.profiles[i].profile_data;
		Buffer buf = new Buffer(data, data.length);
		InputStream in = new InputStream(buf);
		// The endian flag at the start of the profile data is read before the body.
		in._OB_readEndian();
		ProfileBody body = ProfileBodyHelper.read(in);
		
		// Example: an IOR with two matching profiles, the first nesting profiles for which the
		// delegate makes 3 connectors and the second nesting none, yields 3 + 1 = 4 connectors.
		if(body.profiles.length > 0)
		{
		    IOR delegateIOR = new IOR();
		    delegateIOR.type_id = ior.type_id;
		    delegateIOR.profiles = body.profiles;
		    
		    Connector[] delegateConnectors = 
			delegate_.create_connectors(delegateIOR, policies);
		    for(int j = 0; j < delegateConnectors.length; j++)
		    {
			Connector connector = new Connector_impl(
			    transportManager_, body, cbs, delegateConnectors[j]);
			connectorVec.addElement(connector);
		    }
		}
		else
		{
		    Connector connector = new Connector_impl(
			transportManager_, body, cbs, null);
		    connectorVec.addElement(connector);
		}
	    }
	}

	Connector[] connectors = new Connector[connectorVec.size()];
	connectorVec.copyInto(connectors);
	return connectors;
    }

    public boolean equivalent(IOR ior1, IOR ior2)
    {
	int len1 = 0;
	int len2 = 0;

	// Profiles with other tags are ignored, so two IORs with no matching profiles are equivalent.
	for(int i = 0; i < ior1.profiles.length; ++i)
	{
	    if(ior1.profiles[i].tag == tag())
	    {
		++len1;
	    }
	}

	for(int i = 0; i < ior2.profiles.length; ++i)
	{
	    if(ior2.profiles[i].tag == tag())
	    {
		++len2;
	    }
	}

	if(len1 != len2)
	{
	    return false;
	}
	
	ProfileBody[] bodies1 = new ProfileBody[len1];
	int c = 0;
	for(int i = 0; i < ior1.profiles.length; ++i)
	{
	    if(ior1.profiles[i].tag == tag())
	    {
		byte[] data = ior1.profiles[i].profile_data;
		Buffer buf = new Buffer(data, data.length);
		InputStream in = new InputStream(buf, 0, false);
		in._OB_readEndian();
		bodies1[c++] = ProfileBodyHelper.read(in);
	    }
	}
	// Counting and decoding use the same tag test, so c must equal the count.
	Assert.assert_(c == len1);

	ProfileBody[] bodies2 = new ProfileBody[len2];
	c = 0;
	for(int i = 0; i < ior2.profiles.length; ++i)
	{
	    if(ior2.profiles[i].tag == tag())
	    {
		byte[] data = ior2.profiles[i].profile_data;
		Buffer buf = new Buffer(data, data.length);
		InputStream in = new InputStream(buf, 0, false);
		in._OB_readEndian();
		bodies2[c++] = ProfileBodyHelper.read(in);
	    }
	}
	Assert.assert_(c == len2);


	// A body from ior1 clears the first still-unmatched equal body of ior2.
	// Example: [A, B] against [A, A] clears one A, leaves B unmatched and gives false.
	for(int i = 0; i < len1; i++)
	{
	    boolean found = false;
	    for(int j = 0; j < len2; j++)
	    {
		if(bodies2[j] != null)
		{
		    if(compareBodies(bodies1[i], bodies2[j]))
		    {
			bodies2[j] = null;
			found = true;
			break;
		    }
		}
	    }
	    
	    if(found)
	    {
		bodies1[i] = null;
	    }
	}

	// Since the counts are equal and each match clears one body on each side, any body left in
	// either array means some profile had no partner.
	for(int i = 0; i < len1; i++)
	{
	    if(bodies1[i] != null)
	    {
		return false;
	    }
	}

	for(int i = 0; i < len2; i++)
	{
	    if(bodies2[i] != null)
	    {
		return false;
	    }
	}

	return true;
    }

    public int hash(IOR ior, int size)
    {
        // The whole IOR goes to the delegate's hash unchanged.
        return delegate_.hash(ior, size);
    }

    public com.veltania.OCI.ConFactoryInfo get_info()
    {
        return info_;
    }

    public TransportManager transportManager()
    {
        return transportManager_;
    }

    public ConFactory_impl(
	int id, int tag, String localPeer, ConFactory delegate)
    {
        transportManager_ = new TransportManager(id, tag, localPeer);
        delegate_ = delegate;
	// The delegate's info is fetched here, so delegate must be non-null when the factory is built.
	info_ = new ConFactoryInfo_impl(
	    id, tag, localPeer, delegate_.get_info());
    }
}
