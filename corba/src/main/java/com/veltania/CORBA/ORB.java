/*
 * Holds per-ORB registries of connector and acceptor factories, both seeded with IIOP factories by
 * set_parameters, along with the process-wide concurrency models, which each initialisation
 * overwrites. References come from string_to_object or _OB_createObject as an ObjectRef wrapping a
 * Delegate around the IOR, and a Delegate reaches a GIOPClient through _OB_client, which shares
 * one client among equal connectors. Servants reach the server side through the BOA, which is
 * created on first use. destroy takes down the BOA's implementation first, then each client's
 * worker, and finally empties the client list.
 */
package com.veltania.CORBA;

import com.veltania.OB.Logger;
import com.veltania.OCI.AccFactoryRegistry;
import com.veltania.OCI.AccFactoryRegistry_impl;
import com.veltania.OCI.ConFactory;
import com.veltania.OCI.ConFactoryRegistry;
import com.veltania.OCI.ConFactoryRegistry_impl;
import com.veltania.OCI.Connector;

import java.util.Properties;
import java.util.Vector;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.IOP.IOR;

//
// The ORB, started with org.omg.CORBA.ORB.init(args, props) and
// org.omg.CORBA.ORBClass=com.veltania.CORBA.ORB. It reads the properties
// ooc.orb.conc_model and ooc.boa.conc_model (blocking or threaded, for
// the whole process) and ooc.orb.timeout (milliseconds, -1 waits).
//
public final class ORB extends org.omg.CORBA.ORB {
    /**
     * Static, so the ORB initialised last decides the model for every ORB in the process.
     */
    private static ConcModel concModel_ = ConcModel.blocking;
    static ORB _OB_instance_; // the most recently initialised ORB, the one of every DynAny

    private Logger logger_ = new com.veltania.OB.Logger_impl();
    private ConFactoryRegistry conFactoryRegistry_ = new ConFactoryRegistry_impl();
    private AccFactoryRegistry accFactoryRegistry_ = new AccFactoryRegistry_impl();
    /**
     * The GIOPClient instances made so far, searched linearly by _OB_client and touched only under
     * this ORB's lock.
     */
    private Vector clients_ = new Vector();
    private BOA boa_;
    /**
     * Handed to each request's client calls as their wait limit.
     */
    int timeout_ = -1;

    public ORB() {
    }

    /**
     * A null props acts as an empty set. A timeout that is not a decimal integer makes parseInt
     * throw NumberFormatException. The IIOP factories go into registries owned by this ORB, and a
     * FactoryAlreadyExists raised there becomes an InternalError.
     */
    protected void set_parameters(String[] args, Properties props) {
        if (props == null) {
            props = new Properties();
        }
        concModel_ = ConcModel.from_string(props.getProperty("ooc.orb.conc_model"));
        BOA.concModel_ = ConcModel.from_string(props.getProperty("ooc.boa.conc_model"));
        timeout_ = Integer.parseInt(props.getProperty("ooc.orb.timeout", "-1"));
        _OB_instance_ = this;
        try {
            conFactoryRegistry_.add_factory(new com.veltania.OCI.IIOP.ConFactory_impl());
            accFactoryRegistry_.add_factory(new com.veltania.OCI.IIOP.AccFactory_impl());
        } catch (com.veltania.OCI.FactoryAlreadyExists ex) {
            throw new InternalError();
        }
    }

    /**
     * An applet ORB takes the same path, with no arguments.
     */
    protected void set_parameters(java.applet.Applet app, Properties props) {
        set_parameters((String[])null, props);
    }

    public static ConcModel conc_model() {
        return concModel_;
    }

    public Logger logger() {
        return logger_;
    }

    /**
     * Creates the BOA on the first call and returns that same BOA afterwards; args and props are
     * not read.
     */
    public BOA BOA_init(String[] args, Properties props) {
        if (boa_ == null) {
            boa_ = new BOA(this);
        }
        return boa_;
    }

    public String[] list_initial_services() {
        return new String[] { "OCIConFactoryRegistry", "OCIAccFactoryRegistry" };
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws org.omg.CORBA.ORBPackage.InvalidName {
        if (name.equals("OCIConFactoryRegistry")) {
            return conFactoryRegistry_;
        } else if (name.equals("OCIAccFactoryRegistry")) {
            return accFactoryRegistry_;
        }
        throw new org.omg.CORBA.ORBPackage.InvalidName();
    }

    //
    // A stringified reference is "IOR:" and the hex digits of the IOR's
    // encapsulation.
    //
    public String object_to_string(org.omg.CORBA.Object obj) {
        // The endian octet must come first, because string_to_object reads it before the IOR. The
        // object must be an ObjectImpl whose delegate is this package's Delegate, or the casts
        // throw ClassCastException.
        OutputStream out = new OutputStream(256);
        out._OB_writeEndian();
        org.omg.IOP.IORHelper.write(out, ((Delegate)((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate()).ior_);
        StringBuilder s = new StringBuilder("IOR:");
        // Two lowercase hex digits per byte, so the leading endian octet 0 always appears as 00
        // right after the prefix.
        for (int i = 0; i < out.count_; i++) {
            s.append(String.format("%02x", out.buf_[i] & 0xff));
        }
        return s.toString();
    }

    public org.omg.CORBA.Object string_to_object(String str) {
        // After the four-character prefix, two digits make one byte, so the total length must be
        // even; IOR:00ab has 8 characters and gives the 2 bytes 00 and ab.
        if (!str.startsWith("IOR:") || str.length() % 2 != 0) {
            throw new org.omg.CORBA.BAD_PARAM("not a stringified IOR");
        }
        byte[] data = new byte[str.length() / 2 - 2];
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte)Integer.parseInt(str.substring(4 + 2 * i, 6 + 2 * i), 16);
            }
        } catch (NumberFormatException ex) {
            throw new org.omg.CORBA.BAD_PARAM("not a stringified IOR");
        }
        // Reads from offset 0 and lets the leading octet set the byte order for the IOR.
        InputStream in = new InputStream(data, data.length, 0, false);
        in._OB_readEndian();
        return _OB_createObject(org.omg.IOP.IORHelper.read(in));
    }

    /**
     * Each reference gets its own Delegate with no policies.
     */
    org.omg.CORBA.Object _OB_createObject(IOR ior) {
        return new ObjectRef(new Delegate(this, ior, new org.omg.CORBA.Policy[0]));
    }

    //
    // Registers a servant with the BOA and gives it its reference.
    //
    public void connect(org.omg.CORBA.Object obj) {
        // Creates the BOA if BOA_init has not run yet.
        BOA_init(null, null)._OB_connect((org.omg.CORBA.portable.ObjectImpl)obj);
    }

    /**
     * Compares only the first profile's tag with each factory's tag, in registry order; an IOR
     * without profiles, or one whose tag no factory has, gives null.
     */
    ConFactory _OB_factory(IOR ior) {
        ConFactory[] factories = conFactoryRegistry_.get_factories();
        for (int i = 0; i < factories.length; i++) {
            if (ior.profiles.length > 0 && factories[i].tag() == ior.profiles[0].tag) {
                return factories[i];
            }
        }
        return null;
    }

    //
    // All references whose connectors are equal share one GIOPClient.
    //
    synchronized GIOPClient _OB_client(IOR ior, org.omg.CORBA.Policy[] policies) {
        // Factories are tried in registry order, and the first one that yields any connector
        // decides; only its first connector is used.
        ConFactory[] factories = conFactoryRegistry_.get_factories();
        for (int i = 0; i < factories.length; i++) {
            Connector[] connectors = factories[i].create_connectors(ior, policies);
            if (connectors.length > 0) {
                // A client whose connector equals that one is reused; otherwise a new client joins
                // clients_. The ORB lock held by this method keeps two threads from adding two
                // clients for the same connector.
                for (int j = 0; j < clients_.size(); j++) {
                    GIOPClient client = (GIOPClient)clients_.elementAt(j);
                    if (client.connector().equal(connectors[0])) {
                        return client;
                    }
                }
                GIOPClient client = new GIOPClient(connectors[0]);
                clients_.addElement(client);
                return client;
            }
        }
        throw new org.omg.CORBA.TRANSIENT("no usable profile");
    }

    public void destroy() {
        // The BOA is deactivated outside the ORB lock, while the clients are handled under it.
        if (boa_ != null) {
            boa_.deactivate_impl();
        }
        synchronized (this) {
            for (int i = 0; i < clients_.size(); i++) {
                GIOPClient client = (GIOPClient)clients_.elementAt(i);
                GIOPClientWorker worker = client.worker_;
                if (worker != null) {
                    client.destroyWorker(worker);
                }
            }
            // With the list empty, references used after destroy get new clients from _OB_client.
            clients_.removeAllElements();
        }
    }

    public org.omg.CORBA.Any create_any() {
        return new Any();
    }

    org.omg.CORBA.DynAny _OB_createDynAny(org.omg.CORBA.TypeCode type) {
        // Aliases are stripped first, so an alias of an enum also gets a DynEnum; every other kind
        // gets a DynBasic.
        if (((TypeCode)type)._OB_getOrigType().kind_ == TCKind.tk_enum) {
            return new DynEnum(type);
        }
        return new DynBasic(type);
    }

    public org.omg.CORBA.DynUnion create_dyn_union(org.omg.CORBA.TypeCode type)
        throws org.omg.CORBA.ORBPackage.InconsistentTypeCode {
        // An alias of a union passes, since the check looks through aliases.
        if (((TypeCode)type)._OB_getOrigType().kind_ != TCKind.tk_union) {
            throw new org.omg.CORBA.ORBPackage.InconsistentTypeCode();
        }
        return new DynUnion(type);
    }

    //
    // Only the ProtocolPolicy (type 1330577410, a profile tag as ulong).
    //
    public org.omg.CORBA.Policy create_policy(int type, org.omg.CORBA.Any val) throws org.omg.CORBA.PolicyError {
        // Any other type fails with a PolicyError carrying BAD_POLICY_TYPE.
        if (type != 1330577410) {
            throw new org.omg.CORBA.PolicyError(org.omg.CORBA.BAD_POLICY_TYPE.value);
        }
        return new com.veltania.OB.ProtocolPolicy_impl(val.extract_ulong());
    }

    private static TypeCode tc(TCKind kind, String id, String name) {
        TypeCode tc = new TypeCode(kind);
        tc.id_ = id;
        tc.name_ = name;
        return tc;
    }

    /**
     * Returns a new TypeCode on each call, so compare results with equal rather than by identity.
     */
    public org.omg.CORBA.TypeCode get_primitive_tc(TCKind kind) {
        return new TypeCode(kind);
    }

    /**
     * Names and types are copied into new arrays, and the members array itself is not kept.
     */
    public org.omg.CORBA.TypeCode create_struct_tc(String id, String name, org.omg.CORBA.StructMember[] members) {
        TypeCode tc = tc(TCKind.tk_struct, id, name);
        tc.memberNames_ = new String[members.length];
        tc.memberTypes_ = new org.omg.CORBA.TypeCode[members.length];
        for (int i = 0; i < members.length; i++) {
            tc.memberNames_[i] = members[i].name;
            tc.memberTypes_[i] = members[i].type;
        }
        return tc;
    }

    public org.omg.CORBA.TypeCode create_exception_tc(String id, String name, org.omg.CORBA.StructMember[] members) {
        // Built as a struct and then relabelled, so an exception holds the same fields as a
        // struct.
        TypeCode tc = (TypeCode)create_struct_tc(id, name, members);
        tc.kind_ = TCKind.tk_except;
        return tc;
    }

    public org.omg.CORBA.TypeCode create_union_tc(String id, String name, org.omg.CORBA.TypeCode discriminator,
                                                  org.omg.CORBA.UnionMember[] members) {
        TypeCode tc = tc(TCKind.tk_union, id, name);
        tc.discriminator_ = discriminator;
        tc.memberNames_ = new String[members.length];
        tc.memberTypes_ = new org.omg.CORBA.TypeCode[members.length];
        // labels_ keeps one label per member, and TypeCode.default_index searches them for octet
        // 0.
        tc.labels_ = new org.omg.CORBA.Any[members.length];
        for (int i = 0; i < members.length; i++) {
            tc.memberNames_[i] = members[i].name;
            tc.memberTypes_[i] = members[i].type;
            tc.labels_[i] = members[i].label;
        }
        return tc;
    }

    public org.omg.CORBA.TypeCode create_enum_tc(String id, String name, String[] members) {
        TypeCode tc = tc(TCKind.tk_enum, id, name);
        // The caller's array is kept as it is, so later changes to it show in the TypeCode.
        tc.memberNames_ = members;
        return tc;
    }

    public org.omg.CORBA.TypeCode create_alias_tc(String id, String name, org.omg.CORBA.TypeCode type) {
        TypeCode tc = tc(TCKind.tk_alias, id, name);
        tc.content_ = type;
        return tc;
    }

    public org.omg.CORBA.TypeCode create_interface_tc(String id, String name) {
        return tc(TCKind.tk_objref, id, name);
    }

    public org.omg.CORBA.TypeCode create_string_tc(int bound) {
        TypeCode tc = new TypeCode(TCKind.tk_string);
        tc.length_ = bound;
        return tc;
    }

    public org.omg.CORBA.TypeCode create_sequence_tc(int bound, org.omg.CORBA.TypeCode type) {
        TypeCode tc = new TypeCode(TCKind.tk_sequence);
        tc.length_ = bound;
        tc.content_ = type;
        return tc;
    }

    public org.omg.CORBA.TypeCode create_array_tc(int length, org.omg.CORBA.TypeCode type) {
        // An array reuses the sequence layout, with length_ holding its element count.
        TypeCode tc = (TypeCode)create_sequence_tc(length, type);
        tc.kind_ = TCKind.tk_array;
        return tc;
    }

    public org.omg.CORBA.TypeCode create_wstring_tc(int bound) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int bound, int offset) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        return new OutputStream(256);
    }

    /**
     * count is not read; the list starts empty and grows as items are added.
     */
    public org.omg.CORBA.NVList create_list(int count) {
        return new NVList();
    }

    public org.omg.CORBA.NamedValue create_named_value(String name, org.omg.CORBA.Any value, int flags) {
        return new NamedValue(name, value, flags);
    }

    public org.omg.CORBA.ExceptionList create_exception_list() {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.ContextList create_context_list() {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Context get_default_context() {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Environment create_environment() {
        return new Environment();
    }

    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] reqs) {
        throw new NO_IMPLEMENT();
    }

    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] reqs) {
        throw new NO_IMPLEMENT();
    }

    public boolean poll_next_response() {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Request get_next_response() {
        throw new NO_IMPLEMENT();
    }
}
