/*
 * Acts as an OCI acceptor that opens no endpoint of its own. Transports are handed in through
 * _OB_connect or connect_self and queued, and accept gives them out after running the acceptor
 * info's accept callbacks. It also builds and parses BiDirIOP tagged profiles: it appends one to
 * an IOR for a given GIOP version, and extracts those that name the transport manager's peer.
 * Constructing it registers it with the transport manager, and close unregisters it.
 */
package com.veltania.OCI.BiDir;

import com.veltania.BiDirIOP.ProfileBody;
import com.veltania.BiDirIOP.ProfileBodyHelper;
import com.veltania.BiDirIOP.Version;
import com.veltania.CORBA.InputStream;
import com.veltania.CORBA.LocalObject;
import com.veltania.CORBA.OutputStream;
import com.veltania.OCI.Acceptor;
import com.veltania.OCI.Buffer;
import com.veltania.OCI.ProfileInfo;
import com.veltania.OCI.Transport;

import java.util.Vector;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHolder;
import org.omg.IOP.TAG_CODE_SETS;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;

public class CallbackAcceptor_impl extends LocalObject implements Acceptor
{
    public int id()
    {
        return transportManager_.id();
    }

    public int tag()
    {
        return transportManager_.tag();
    }

    /**
     * There is no underlying handle to return, so this always throws NO_IMPLEMENT.
     */
    public int handle()
    {
        throw new NO_IMPLEMENT();
    }

    //
    // The callback acceptor keeps no "real" handlers. The close() operation
    // is only called upon server shutdown, to properly delete the callback
    // acceptor.
    //
    public void close()
    {
        transportManager_.setCallbackAcceptor(null);
    }

    //
    // The callback acceptor keeps no "real" handlers. The listen() operation
    // is solely implemented to keep the OCI machinery working.
    //
    public void listen()
    {
    }

    /**
     * Takes the oldest queued transport. Without block it returns null when none is queued; with
     * block it waits for _OB_connect or connect_self and ignores interrupts. If an accept callback
     * throws, the transport is closed and the exception propagates, so it is never returned.
     */
    public Transport accept(boolean block)
    {
        Transport transport = null;
        synchronized(transportsMonitor_)
        {
	    if(transports_.size() > 0)
	    {
                transport = (Transport)transports_.firstElement();
                transports_.removeElementAt(0);
	    }
            else if(block)
            {
                while(transports_.isEmpty())
                {
                    try
                    {
                        transportsMonitor_.wait();
                    }
                    catch(InterruptedException ex)
                    {
                    }
                }

                transport = (Transport)transports_.firstElement();
                transports_.removeElementAt(0);
            }
        }

        if(transport != null)
        {
            com.veltania.OCI.TransportInfo transInfo =
                transport.get_info();

            try
            {
                info_._OB_callAcceptCB(transInfo);
            }
            catch(SystemException ex)
            {
                transport.close();
                throw ex;
            }
        }

        return transport;
    }

    /**
     * The new self transport is queued like any other, so a later accept returns the same object
     * that this method returns.
     */
    public Transport connect_self()
    {
	    SelfTransport_impl trans = new SelfTransport_impl();
	    
	    synchronized(transportsMonitor_)
	    {
		    transports_.addElement(trans);
		    transportsMonitor_.notifyAll();
	    }
	
	    return trans;
    }

    /**
     * Appends one BiDirIOP profile to the IOR, growing its profile array by one and keeping
     * existing entries first. GIOP 1.0 gets no components, 1.1 gets every component except the
     * code sets one, and any other version, such as 1.2, gets them all. The nested profile list is
     * left empty.
     */
    public void add_profiles(ProfileInfo profileInfo, IORHolder ior)
    {
        Vector tmpSeq = new Vector();

        //
        // GIOP 1.0 profiles get no components
        //
        if(profileInfo.major != 1 || profileInfo.minor != 0)
        {
            //
            // GIOP 1.1 profiles get no codesets
            //
            if(profileInfo.major == 1 && profileInfo.minor == 1)
            {
                for(int i = 0; i < profileInfo.components.length; i++)
                {
                    if(profileInfo.components[i].tag !=
                       TAG_CODE_SETS.value)
                    {
                        tmpSeq.addElement(profileInfo.components[i]);
                    }
                }
            }
            else
            {
                for(int i = 0; i < profileInfo.components.length; i++)
                {
                    tmpSeq.addElement(profileInfo.components[i]);
                }
            }
        }

        ProfileBody profile = new ProfileBody();
        profile.bidiriop_version = new Version((byte)1, (byte)0);
        profile.giop_version = new Version(profileInfo.major,
                                           profileInfo.minor);
        profile.peer = transportManager_.peer();
        profile.object_key = profileInfo.key;
        profile.components = new TaggedComponent[tmpSeq.size()];
        tmpSeq.copyInto(profile.components);
        profile.profiles = new TaggedProfile[0];
        
        int length = ior.value.profiles.length+1;
        TaggedProfile[] p = new TaggedProfile[length];
        System.arraycopy(ior.value.profiles, 0, p, 0,
                         ior.value.profiles.length);
        ior.value.profiles = p;
        
        ior.value.profiles[length-1] = new TaggedProfile();
        ior.value.profiles[length-1].tag = tag();

        //
        // Marshal the profile body and add it to the profile data
        // of the tagged profile.
        //
        Buffer buf = new Buffer();
        OutputStream os = new OutputStream(buf);
        os._OB_writeEndian();
        ProfileBodyHelper.write(os, profile);
        
        ior.value.profiles[length-1].profile_data = new byte[buf.length()];
        System.arraycopy(buf.data(), 0, 
                         ior.value.profiles[length-1].profile_data, 0,
                         buf.length());
    }

    /**
     * Returns the profiles that carry this acceptor's tag, name the transport manager's peer and
     * hold no nested profiles. Others are skipped, so the result can be empty.
     */
    public ProfileInfo[] get_local_profiles(IOR ior)
    {
        Vector profilesSeq = new Vector();
        
        for(int i = 0; i < ior.profiles.length; i++)
        {
            if(ior.profiles[i].tag == tag())
            {
                //
                // Map the profile data byte array onto the buffer
                //
                Buffer buf = new Buffer(ior.profiles[i].profile_data,
                                        ior.profiles[i].profile_data.length);

                InputStream is = new InputStream(buf, 0, false);
                is._OB_readEndian();

                ProfileBody profile = ProfileBodyHelper.read(is);
     
                if(profile.peer.equals(transportManager_.peer()) &&
                   profile.profiles.length == 0)
                {
                    ProfileInfo profileInfo = new ProfileInfo();
                    profileInfo.major = profile.giop_version.major;
                    profileInfo.minor = profile.giop_version.minor;
                    profileInfo.key = profile.object_key;
                    profileInfo.components = profile.components;

                    profilesSeq.addElement(profileInfo);
                }
            }
        }
        ProfileInfo[] result = new ProfileInfo[profilesSeq.size()];
        profilesSeq.copyInto(result);
        return result;
    }
    
    public com.veltania.OCI.AcceptorInfo get_info()
    {
        return info_;
    }

    //
    // Package-private methods and constructors
    //
	
    CallbackAcceptor_impl(TransportManager transportManager)
    {
        transports_ = new Vector();
        transportsMonitor_ = new Object();
        
        transportManager_ = transportManager;
        info_ = new AcceptorInfo_impl(transportManager.id(), transportManager.tag(),
                                      transportManager.peer(), null);
        transportManager_.setCallbackAcceptor(this);
    }

    /**
     * Queues a transport for accept and wakes every thread waiting there.
     */
    void _OB_connect(Transport transport)
    {
        synchronized(transportsMonitor_)
	{
	    transports_.addElement(transport);
	    transportsMonitor_.notifyAll();
	}
    }

    //
    // Private members
    //
    private TransportManager transportManager_;
    private AcceptorInfo_impl info_;
    /**
     * Transports waiting for accept, oldest first, guarded by transportsMonitor_.
     */
    private Vector transports_;
    private Object transportsMonitor_;
}
