/*
 * Tests the BiDir plug-in end to end with real ORBs in one JVM: argument and property checks,
 * factory installation, client-to-server calls, server callbacks over the client's own connection,
 * profiles and connectors, acceptor parameters, and thread clean-up. Every ORB made is kept in
 * orbs_ and destroyed after the test. events_ collects one line per callback, so tests can check
 * both what happened and its order.
 */
package com.veltania.BiDir;

import static org.junit.Assert.*;

import com.veltania.CORBA.ORB;
import com.veltania.OCI.*;

import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.IOP.IOR;
import org.omg.IOP.IORHolder;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;

public class BiDirTest {
    /**
     * ID is the plug-in id passed to installFactories, and TAG is the profile tag its factories
     * report.
     */
    static final int ID = 1, TAG = 100;
    private Vector orbs_ = new Vector();
    private Vector events_ = new Vector();
    private ORB server_, client_;
    private Acceptor serverAcc_, clientAcc_;
    private Servant servant_ = new Servant(), callback_ = new Servant();

    // "add" returns a + b; "call" adds through each of the two references it is given.
    static final class Servant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { "IDL:test/Servant:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // For "call", each of the two references read gets one add: 1 + 2 = 3 and 3 + 4 = 7,
            // so the reply is 10.
            int r = op.equals("add") ? in.read_long() + in.read_long() : add(in.read_Object(), 1, 2) + add(in.read_Object(), 3, 4);
            OutputStream out = rh.createReply();
            out.write_long(r);
            return out;
        }
    }

    // Records the first lines of the infos it gets, and watches the transports it accepts.
    final class CB extends com.veltania.CORBA.LocalObject implements AcceptCB, ConnectCB, CloseCB {
        private void add(String kind, TransportInfo ti) {
            // Only the type line and the two peer lines are kept, so the underlying transport's
            // text never reaches events_.
            String[] l = ti.describe().split("\n");
            events_.addElement(kind + " " + l[0] + "/" + l[1] + "/" + l[2]);
        }

        public void accept_cb(TransportInfo ti) {
            if (ti != null) { // the BOA's connect_self() on a callback acceptor has none
                add("accept", ti);
                ti.add_close_cb(this);
            }
        }

        public void connect_cb(TransportInfo ti) {
            add("connect", ti);
        }

        public void close_cb(TransportInfo ti) {
            add("close", ti);
        }
    }

    static int add(org.omg.CORBA.Object obj, int a, int b) {
        return invoke(obj, "add", out -> { out.write_long(a); out.write_long(b); });
    }

    static int invoke(org.omg.CORBA.Object obj, String op, java.util.function.Consumer<OutputStream> args) {
        try {
            // A response is expected, and the reply's first long is the result; any failure, CORBA
            // or not, fails the test as an AssertionError.
            OutputStream out = ((ObjectImpl)obj)._request(op, true);
            args.accept(out);
            return ((ObjectImpl)obj)._invoke(out).read_long();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    // "call" with two references to the client's callback object: they share one connection.
    int call() {
        // Passing servant_ through a string gives the client a proxy built from the server's IOR
        // rather than a local object.
        return invoke(client_.string_to_object(server_.object_to_string(servant_)), "call",
                      out -> { out.write_Object(callback_); out.write_Object(callback_); });
    }

    static ConFactoryRegistry conReg(ORB orb) throws Exception {
        return ConFactoryRegistryHelper.narrow(orb.resolve_initial_references("OCIConFactoryRegistry"));
    }

    static AccFactoryRegistry accReg(ORB orb) throws Exception {
        return AccFactoryRegistryHelper.narrow(orb.resolve_initial_references("OCIAccFactoryRegistry"));
    }

    // An ORB with BiDir switched on for this peer (not for null).
    ORB orb(String peer) throws Exception {
        // Both concurrency models are threaded so that a peer can serve a request while one of its
        // own calls waits, as callbacks need.
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.veltania.CORBA.ORB");
        props.put("ooc.orb.conc_model", "threaded");
        props.put("ooc.boa.conc_model", "threaded");
        ORB orb = (ORB)org.omg.CORBA.ORB.init(new String[0], props);
        orbs_.addElement(orb);
        if (peer != null) {
            // parseArgs turns -BIDIRpeer into the ooc.bidir.peer property, which
            // validateProperties then checks.
            Util.parseArgs(orb, new String[] { "-BIDIRpeer", peer }, props);
            Util.validateProperties(orb, props);
            // Factory 0 of each registry is handed to the BiDir factories to build on; the
            // descriptions tested below show IIOP underneath.
            Util.installFactories(orb, ID, TAG, peer, conReg(orb).get_factory(0), accReg(orb).get_factory(0));
        }
        return orb;
    }

    static org.omg.CORBA.Any any(ORB orb, Object v) {
        org.omg.CORBA.Any any = orb.create_any();
        // Booleans become boolean anys and Integers ulong anys; anything else must be a Param
        // array.
        if (v instanceof Boolean) {
            any.insert_boolean((Boolean)v);
        } else if (v instanceof Integer) {
            any.insert_ulong((Integer)v);
        } else {
            ParamSeqHelper.insert(any, (Param[])v);
        }
        return any;
    }

    // A BiDir acceptor of the ORB's BOA: a callback one, or one over IIOP.
    static Acceptor acceptor(ORB orb, boolean callback) throws Exception {
        // Exactly one of callback or params must be given, as createAcceptorParams shows.
        Param p = callback ? new Param("callback", any(orb, true)) : new Param("params", any(orb, new Param[0]));
        Acceptor acc = accReg(orb).get_factory(ID).create_acceptor(new Param[] { p });
        orb.BOA_init(null, null).add_acceptor(acc);
        return acc;
    }

    static void serve(ORB orb) {
        // impl_is_ready blocks, so each ORB serves on its own thread until deactivate_impl or
        // destroy.
        new Thread(orb.BOA_init(null, null)::impl_is_ready).start();
    }

    // A server peer over IIOP and a client peer that serves a callback object if asked.
    void peers(boolean callback) throws Exception {
        server_ = orb("server");
        serverAcc_ = acceptor(server_, false);
        server_.connect(servant_);
        serve(server_);
        client_ = orb("client");
        if (callback) {
            // With callback set, the client's acceptor listens on no port: server calls reach
            // callback_ over the client's own outgoing connection.
            clientAcc_ = acceptor(client_, true);
            client_.connect(callback_);
            serve(client_);
        }
    }

    @After
    public void destroy() {
        // ORBs are destroyed newest first, so the client goes before the server it is connected
        // to.
        for (int i = orbs_.size() - 1; i >= 0; i--) {
            ((ORB)orbs_.elementAt(i)).destroy();
        }
    }

    @Test
    public void parseArgsAndValidateProperties() throws Exception {
        ORB orb = orb(null);
        Properties props = new Properties();
        // parseArgs removes the BiDir option with its value and returns the other arguments in
        // order.
        assertArrayEquals(new String[] { "-x", "y" }, Util.parseArgs(orb, new String[] { "-x", "-BIDIRpeer", "p", "y" }, props));
        assertEquals("p", props.getProperty("ooc.bidir.peer"));
        assertThrows(INITIALIZE.class, () -> Util.parseArgs(orb, new String[] { "-BIDIRpeer" }, props));
        // Unknown ooc.bidir properties pass and mode client is valid, while a blank peer, an
        // unknown mode or a missing peer are rejected.
        props.put("ooc.bidir.unknown", "1");
        props.put("ooc.bidir.mode", "client");
        Util.validateProperties(orb, props);
        String[][] bad = { { "ooc.bidir.peer", " " }, { "ooc.bidir.mode", "other" } };
        for (String[] b : bad) {
            // Each bad value is tried on a copy so that the shared props stay valid for the next
            // case.
            Properties p = (Properties)props.clone();
            p.put(b[0], b[1]);
            assertThrows(INITIALIZE.class, () -> Util.validateProperties(orb, p));
        }
        props.remove("ooc.bidir.peer");
        assertThrows(INITIALIZE.class, () -> Util.validateProperties(orb, props));
    }

    @Test
    public void installFactoriesRegistersBothAndReusesThem() throws Exception {
        ORB orb = orb("a");
        ConFactory con = conReg(orb).get_factory(ID);
        AccFactory acc = accReg(orb).get_factory(ID);
        assertEquals(TAG, con.tag());
        assertEquals(TAG, acc.tag());
        // Installing again with the same id keeps the first factories: the same objects come back
        // and each registry still holds two.
        Util.installFactories(orb, ID, TAG, "a", conReg(orb).get_factory(0), accReg(orb).get_factory(0));
        assertSame(con, conReg(orb).get_factory(ID));
        assertSame(acc, accReg(orb).get_factory(ID));
        assertEquals(2, conReg(orb).get_factories().length);
        assertEquals(2, accReg(orb).get_factories().length);
    }

    @Test
    public void clientCallsServerAndPeersAreExchanged() throws Exception {
        peers(false);
        serverAcc_.get_info().add_accept_cb(new CB());
        assertEquals(3, add(client_.string_to_object(server_.object_to_string(servant_)), 1, 2));
        // The server's accept callback names the client as its remote peer, so the peer ids were
        // exchanged on connect.
        assertEquals("accept BiDirIOP Transport/local peer: server/remote peer: client", events_.elementAt(0));
    }

    @Test
    public void serverCallsClientBackTwiceOverItsConnection() throws Exception {
        peers(true);
        serverAcc_.get_info().add_accept_cb(new CB());
        assertEquals(10, call());
        // The client listens on no port, and the server accepted one connection.
        assertEquals("BiDirIOP Callback Acceptor\nlocal peer: client", clientAcc_.get_info().describe());
        // A single accept event shows that the call and both callbacks shared one server-side
        // connection.
        assertEquals(1, events_.size());
    }

    @Test
    public void acceptConnectAndCloseCallbacks() throws Exception {
        peers(true);
        CB cb = new CB();
        conReg(client_).get_factory(ID).get_info().add_connect_cb(cb);
        clientAcc_.get_info().add_accept_cb(cb);
        assertEquals(10, call());
        // Deactivating the client's BOA closes the callback transport, which fires its close
        // callback.
        client_.BOA_init(null, null).deactivate_impl();
        String peers = "/local peer: client/remote peer: server";
        // Connect comes first for the outgoing call, then accept when the server's first callback
        // arrives, then close. All three carry the client's view of the peers.
        assertEquals(java.util.Arrays.asList("connect BiDirIOP Transport" + peers, "accept BiDirIOP Callback Transport" + peers,
                                             "close BiDirIOP Callback Transport" + peers), events_);
    }

    static IOR ior(Acceptor acc, String key) {
        // The IOR starts empty and gets the acceptor's profile for this key, with one tagged
        // component of tag 5.
        IORHolder ior = new IORHolder(new IOR("IDL:test/Servant:1.0", new TaggedProfile[0]));
        acc.add_profiles(new ProfileInfo(key.getBytes(), (byte)1, (byte)0, new TaggedComponent[] { new TaggedComponent(5, new byte[1]) }), ior);
        return ior.value;
    }

    @Test
    public void profilesConnectorsEquivalenceAndHash() throws Exception {
        ORB a = orb("a"), b = orb("b");
        Acceptor acc = acceptor(a, false), cbAcc = acceptor(a, true);
        IOR nested = ior(acc, "k"), callback = ior(cbAcc, "k");
        // The nested profile keeps the key, while the callback profile carries no components
        // although one was given.
        assertEquals("k", new String(acc.get_local_profiles(nested)[0].key));
        assertEquals(0, cbAcc.get_local_profiles(callback)[0].components.length);
        // Each acceptor claims only profiles of its own kind from its own ORB, so b's acceptors
        // claim none of a's.
        assertEquals(0, cbAcc.get_local_profiles(nested).length);
        assertEquals(0, acceptor(b, false).get_local_profiles(nested).length);
        assertEquals(0, acceptor(b, true).get_local_profiles(callback).length);

        ConFactory con = conReg(b).get_factory(ID);
        Connector[] c = con.create_connectors(nested, new Policy[0]);
        // A connector for a nested profile describes itself and then its IIOP delegate; a callback
        // connector has no delegate.
        assertTrue(c[0].get_info().describe().startsWith("BiDirIOP Connector\nlocal peer: b\nremote peer: a\nIIOP Connector"));
        assertEquals("k", new String(c[0].extract_key(nested)));
        c = con.create_connectors(callback, new Policy[0]);
        assertEquals("BiDirIOP Callback Connector\nlocal peer: b\nremote peer: a", c[0].get_info().describe());
        // With this policy, whose value is the IIOP profile tag, the BiDir factory creates no
        // connectors, and a call made under it fails with TRANSIENT.
        Policy[] iiop = { b.create_policy(1330577410, any(b, org.omg.IOP.TAG_INTERNET_IOP.value)) };
        assertEquals(0, con.create_connectors(nested, iiop).length);
        a.connect(servant_);
        org.omg.CORBA.Object obj = b.string_to_object(a.object_to_string(servant_))
            ._set_policy_override(iiop, org.omg.CORBA.SetOverrideType.SET_OVERRIDE);
        assertThrows(org.omg.CORBA.TRANSIENT.class, () -> ((ObjectImpl)obj)._request("add", true));

        // Profiles from the same acceptor are equivalent with the same key but not with another
        // key, the nested profile is not equivalent to the callback one, and equal profiles hash
        // alike.
        assertTrue(con.equivalent(nested, ior(acc, "k")));
        assertFalse(con.equivalent(nested, ior(acc, "j")));
        assertFalse(con.equivalent(nested, callback));
        assertEquals(con.hash(nested, 50), con.hash(ior(acc, "k"), 50));
    }

    @Test
    public void createAcceptorParams() throws Exception {
        ORB orb = orb("a");
        AccFactory f = accReg(orb).get_factory(ID);
        Param cb = new Param("callback", any(orb, true)), params = new Param("params", any(orb, new Param[0]));
        // A lone callback param gives a callback acceptor, and a lone params param gives one built
        // on IIOP.
        assertTrue(f.create_acceptor(new Param[] { cb }).get_info().describe().startsWith("BiDirIOP Callback Acceptor"));
        Acceptor acc = f.create_acceptor(new Param[] { params });
        acc.close();
        assertTrue(acc.get_info().describe().startsWith("BiDirIOP Acceptor\nlocal peer: a\nIIOP Acceptor"));
        // Both params together in either order, wrong any types and unknown names are
        // InvalidParam, while an empty list is INITIALIZE.
        Param[][] bad = { { cb, params }, { params, cb }, { new Param("callback", any(orb, 1)) },
                          { new Param("params", any(orb, true)) }, { new Param("other", any(orb, true)) } };
        for (Param[] p : bad) {
            assertThrows(InvalidParam.class, () -> f.create_acceptor(p));
        }
        assertThrows(INITIALIZE.class, () -> f.create_acceptor(new Param[0]));
    }

    // The threads that run this method.
    static int threads(String method) {
        int n = 0;
        for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : s) {
                n += e.getMethodName().equals(method) ? 1 : 0;
            }
        }
        return n;
    }

    static void waitFor(java.util.function.BooleanSupplier cond) throws Exception {
        // Polls up to 100 times, 50 ms apart, for about five seconds, then asserts the condition.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void deactivateEndsCallbackStarter() throws Exception {
        ORB orb = orb("a");
        // A callback acceptor on a serving BOA runs one starterRun thread, and deactivate_impl
        // must end it.
        acceptor(orb, true);
        serve(orb);
        waitFor(() -> threads("starterRun") == 1);
        orb.BOA_init(null, null).deactivate_impl();
        waitFor(() -> threads("starterRun") == 0);
    }

    @Test
    public void connectionClosedBeforeItsPeerIdLeavesNoThread() throws Exception {
        peers(false);
        // The server acceptor's description holds its local address as host:port after "local
        // address: ".
        String[] address = serverAcc_.get_info().describe().split("local address: ")[1].split(":");
        // A raw socket that never sends a peer id still starts one sender thread, and closing the
        // socket must end it.
        java.net.Socket socket = new java.net.Socket(address[0], Integer.parseInt(address[1]));
        waitFor(() -> threads("senderRun") == 1);
        socket.close();
        waitFor(() -> threads("senderRun") == 0);
    }

    @Test
    public void messageTooLargeToHoldEndsItsConnection() throws Exception {
        peers(false);
        String[] address = serverAcc_.get_info().describe().split("local address: ")[1].split(":");
        java.net.Socket socket = new java.net.Socket(address[0], Integer.parseInt(address[1]));
        java.io.DataOutputStream out = new java.io.DataOutputStream(socket.getOutputStream());
        // Twelve octets: magic, version 1.0, zero flags and five zero reserved octets; the size
        // follows separately.
        byte[] header = { 'O', 'O', 'C', 'B', 1, 0, 0, 0, 0, 0, 0, 0 };
        out.write(header); // the peer id "c", then a message of 2^31 - 1 octets
        out.writeInt(9);
        out.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 'c' });
        out.write(header);
        // The server must drop the connection, so read sees end of stream (-1) well before the
        // ten-second timeout.
        out.writeInt(Integer.MAX_VALUE);
        socket.setSoTimeout(10000);
        assertEquals(-1, socket.getInputStream().read());
        socket.close();
    }

    @Test(timeout = 20000)
    public void sendAfterAFailedSendFails() throws Exception {
        peers(false);
        serverAcc_.get_info().add_accept_cb(new CB());
        // A bare BiDir transport from the client's connector, outside any request; the server's
        // accept event shows it is up.
        Transport t = conReg(client_).get_factory(ID).create_connectors(ior(serverAcc_, "k"), new Policy[0])[0].connect();
        waitFor(() -> events_.size() == 1);
        server_.BOA_init(null, null).deactivate_impl();
        // The loop allows for sends that succeed before the loss of the server is noticed.
        assertThrows(org.omg.CORBA.COMM_FAILURE.class, () -> { for (;;) t.send(new Buffer(new byte[1], 1), true); });
        // After one failure, a later send fails too rather than succeeding or blocking.
        assertThrows(org.omg.CORBA.COMM_FAILURE.class, () -> t.send(new Buffer(new byte[1], 1), true));
        t.close();
    }
}
