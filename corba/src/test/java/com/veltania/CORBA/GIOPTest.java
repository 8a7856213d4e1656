/*
 * Exercises GIOP client and server over IIOP: a server ORB runs Echo servants on its own BOA
 * thread, client ORBs reach them through stringified references, and some tests instead play the
 * server by hand through an acceptor on the client ORB. The tests cover results, exceptions,
 * location forwarding, oneway calls, every pair of concurrency models, equivalence, OCI callbacks,
 * broken messages and thread shutdown. orbs_ keeps every ORB made so teardown can destroy them
 * newest first.
 */
package com.veltania.CORBA;

import static org.junit.Assert.*;

import com.veltania.OCI.*;

import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.IOP.*;

public class GIOPTest {
    private Vector orbs_ = new Vector();

    /**
     * Properties for a client model and a BOA model; both ORBs of a test share them, and DIITest
     * uses them too.
     */
    static Properties props(String orbModel, String boaModel) {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.veltania.CORBA.ORB");
        props.put("ooc.orb.conc_model", orbModel);
        props.put("ooc.boa.conc_model", boaModel);
        return props;
    }

    ORB orb(Properties props) {
        ORB orb = (ORB)org.omg.CORBA.ORB.init(new String[0], props);
        // Registered so teardown destroys it.
        orbs_.addElement(orb);
        return orb;
    }

    static Acceptor iiopAcceptor(ORB orb) throws Exception {
        // Takes the acceptor factory at index 0 and asks it for an acceptor with a single "port"
        // Param set to 0.
        AccFactoryRegistry reg = AccFactoryRegistryHelper.narrow(orb.resolve_initial_references("OCIAccFactoryRegistry"));
        org.omg.CORBA.Any port = orb.create_any();
        port.insert_long(0);
        return reg.get_factory(0).create_acceptor(new Param[] { new Param("port", port) });
    }

    // A server ORB whose BOA serves the given servants in a thread of its own.
    ORB server(Properties props, Acceptor[] acc, org.omg.CORBA.portable.ObjectImpl... servants) throws Exception {
        // acc[0] returns the acceptor to the caller, which uses it to build references, connect
        // raw transports or add callbacks.
        ORB orb = orb(props);
        BOA boa = orb.BOA_init(new String[0], props);
        acc[0] = iiopAcceptor(orb);
        boa.add_acceptor(acc[0]);
        for (org.omg.CORBA.portable.ObjectImpl s : servants) {
            orb.connect(s);
        }
        // impl_is_ready blocks, so it runs on a thread of its own; destroying the ORB ends it.
        new Thread(boa::impl_is_ready).start();
        return orb;
    }

    org.omg.CORBA.Object ref(ORB client, ORB server, org.omg.CORBA.Object obj) {
        // The reference goes through its string form, so the client holds one made by its own ORB.
        return client.string_to_object(server.object_to_string(obj));
    }

    // A reference to the given key at the acceptor's address.
    static IOR ior(Acceptor acc, String key) {
        // Starts with no profiles; add_profiles fills the holder with a reference to the key at
        // this acceptor, with GIOP 1.0 and no components.
        IORHolder ior = new IORHolder(new IOR("IDL:test/Echo:1.0", new TaggedProfile[0]));
        acc.add_profiles(new ProfileInfo(key.getBytes(), (byte)1, (byte)0, new TaggedComponent[0]), ior);
        return ior.value;
    }

    // Plays a server by hand: reads one request and answers it with the given status and body.
    static void reply(Transport t, int status, Echo.Body body) {
        // Reads the 12-byte message header first, then grows the buffer by message_size and reads
        // the rest; a 40-byte body gives a 52-byte buffer.
        Buffer buf = new Buffer(12);
        t.receive(buf, true);
        buf.realloc(12 + org.omg.GIOP.MessageHeaderHelper.read(new InputStream(buf)).message_size);
        t.receive(buf, true);
        // The request header starts after the 12-byte message header; only its id is kept for the
        // reply.
        int id = org.omg.GIOP.RequestHeaderHelper.read(new InputStream(buf, 12, false)).request_id;
        OutputStream out = new OutputStream(256);
        // Leaves room for the message header, written last once the body size is known.
        out.count_ = 12;
        org.omg.GIOP.ReplyHeaderHelper.write(out, new org.omg.GIOP.ReplyHeader(new ServiceContext[0], id,
            org.omg.GIOP.ReplyStatusType.from_int(status)));
        body.write(out);
        // count - 12 is the body size; setting count_ to 0 writes the header into the 12 bytes
        // left at the start.
        int count = out.count_;
        out.count_ = 0;
        GIOPServerWorker.writeMessageHeader(out, 1, count - 12);
        // Only the first count bytes of the stream's array are sent.
        t.send(new Buffer(out.buf_, count), true);
    }

    /**
     * Records the infos passed to the accept, connect and close callbacks; connect_cb also
     * registers for that connection's close.
     */
    static class CB extends LocalObject implements AcceptCB, ConnectCB, CloseCB {
        Vector accepted = new Vector(), connected = new Vector(), closed = new Vector();

        public void accept_cb(TransportInfo info) {
            accepted.addElement(info);
        }

        public void connect_cb(TransportInfo info) {
            connected.addElement(info);
            info.add_close_cb(this);
        }

        /**
         * synchronized with awaitClosed so a waiting test is woken when a close is recorded.
         */
        public synchronized void close_cb(TransportInfo info) {
            closed.addElement(info);
            notifyAll();
        }

        synchronized void awaitClosed(int n) throws InterruptedException {
            // Rechecks at least every 5 seconds until n closes are recorded.
            while (closed.size() < n) {
                wait(5000);
            }
        }
    }

    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, about 5 seconds, then asserts the condition.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void destroy() {
        // Newest first, so clients go before the servers they call.
        for (int i = orbs_.size() - 1; i >= 0; i--) {
            ((ORB)orbs_.elementAt(i)).destroy();
        }
    }

    @Test
    public void twoWayRequestWithResultAndObjectArgument() throws Exception {
        Properties props = props("threaded", "threaded");
        Echo echo = new Echo(), target = new Echo();
        ORB server = server(props, new Acceptor[1], echo, target);
        ORB client = orb(props);
        org.omg.CORBA.Object obj = ref(client, server, echo);
        // 2 + 3 = 5; then call passes target as an argument, and echo's nested add on it returns
        // 20 + 22 = 42.
        assertEquals(5, Echo.add(obj, 2, 3));
        org.omg.CORBA.Object t = ref(client, server, target);
        assertEquals(42, Echo.call(obj, "call", true, out -> out.write_Object(t)).read_long());
    }

    @Test
    public void exceptionsReachTheCaller() throws Exception {
        // A blocking client against a threaded server.
        Properties props = props("blocking", "threaded");
        Echo echo = new Echo();
        Acceptor[] acc = new Acceptor[1];
        ORB server = server(props, acc, echo);
        ORB client = orb(props);
        org.omg.CORBA.Object obj = ref(client, server, echo);
        try {
            // The user exception comes back as ApplicationException; its stream starts with the
            // repository id again, so read_string gives FAILURE and then the member why.
            Echo.call(obj, "fail", true, out -> out.write_string("why"));
            fail();
        } catch (ApplicationException ex) {
            assertEquals(Echo.FAILURE, ex.getId());
            assertEquals(Echo.FAILURE, ex.getInputStream().read_string());
            assertEquals("why", ex.getInputStream().read_string());
        }
        try {
            // The servant's NO_PERMISSION is rebuilt in the client with minor 7.
            Echo.call(obj, "sys", true, out -> {});
            fail();
        } catch (org.omg.CORBA.NO_PERMISSION ex) {
            assertEquals(7, ex.minor);
        }
        try {
            // The key "none" is at the server's real address, but only echo is connected there, so
            // the server reports OBJECT_NOT_EXIST.
            Echo.add(client._OB_createObject(ior(acc[0], "none")), 1, 2);
            fail();
        } catch (org.omg.CORBA.OBJECT_NOT_EXIST ex) {
        }
    }

    @Test
    public void locationForwardSendsTheRequestAgain() throws Exception {
        Properties props = props("blocking", "threaded");
        Echo echo = new Echo();
        ORB server = server(props, new Acceptor[1], echo);
        ORB client = orb(props);
        // An acceptor on the client ORB plays a server that answers the first request with status
        // 3, LOCATION_FORWARD, and the real echo's IOR as the body.
        Acceptor fake = iiopAcceptor(client);
        Thread t = new Thread(() -> reply(fake.accept(true), 3,
            out -> IORHelper.write(out, ((Delegate)echo._get_delegate()).ior_)));
        t.start();
        // The request to key moved reaches the fake, is forwarded, and is sent again to echo,
        // which answers 5.
        assertEquals(5, Echo.add(client._OB_createObject(ior(fake, "moved")), 2, 3));
        // Joining first ensures the fake has answered before its acceptor is closed.
        t.join();
        fake.close();
    }

    @Test
    public void onewayRequestReachesTheServant() throws Exception {
        Properties props = props("blocking", "threaded");
        Echo echo = new Echo();
        ORB server = server(props, new Acceptor[1], echo);
        ORB client = orb(props);
        Echo.call(ref(client, server, echo), "ping", false, out -> {});
        // A oneway call returns before the servant runs, so the count is polled rather than read
        // at once.
        await(() -> echo.pings == 1);
    }

    @Test
    public void everyClientAndServerModelCarriesRequests() throws Exception {
        for (String orbModel : new String[] { "blocking", "threaded" }) {
            for (String boaModel : new String[] { "blocking", "threaded" }) {
                // Each of the four model pairs gets its own ORBs, destroyed at the end of its
                // pass.
                Properties props = props(orbModel, boaModel);
                Echo echo = new Echo();
                ORB server = server(props, new Acceptor[1], echo);
                ORB client = orb(props);
                org.omg.CORBA.Object obj = ref(client, server, echo);
                // Two adds in a row check a second request on the same reference: 1 + 2 = 3, then
                // 3 + 4 = 7.
                assertEquals(3, Echo.add(obj, 1, 2));
                assertEquals(7, Echo.add(obj, 3, 4));
                client.destroy();
                server.destroy();
            }
        }
    }

    @Test
    public void equivalenceAndHashFollowTheObject() throws Exception {
        Properties props = props("blocking", "threaded");
        Echo echo = new Echo(), other = new Echo();
        ORB server = server(props, new Acceptor[1], echo, other);
        ORB client = orb(props);
        org.omg.CORBA.Object a1 = ref(client, server, echo), a2 = ref(client, server, echo);
        org.omg.CORBA.Object b = ref(client, server, other);
        // Two references to one object are equivalent and hash alike under bound 1000; references
        // to different objects differ, checked with the largest bound so a chance collision is
        // unlikely.
        assertTrue(a1._is_equivalent(a2));
        assertFalse(a1._is_equivalent(b));
        assertEquals(a1._hash(1000), a2._hash(1000));
        assertNotEquals(a1._hash(Integer.MAX_VALUE), b._hash(Integer.MAX_VALUE));
    }

    @Test
    public void callbacksSeeTheTransportInfo() throws Exception {
        Properties props = props("threaded", "threaded");
        Echo echo = new Echo();
        Acceptor[] acc = new Acceptor[1];
        ORB server = server(props, acc, echo);
        ORB client = orb(props);
        CB cb = new CB();
        // The accept callback goes on the server's acceptor and the connect callback on the
        // client's connector factory 0, before any call opens a connection.
        acc[0].get_info().add_accept_cb(cb);
        ConFactoryRegistryHelper.narrow(client.resolve_initial_references("OCIConFactoryRegistry"))
            .get_factory(0).get_info().add_connect_cb(cb);
        Echo.add(ref(client, server, echo), 1, 2);
        // The accept callback may run after add returns, so it is awaited.
        await(() -> cb.accepted.size() == 1);
        String[] c = ((TransportInfo)cb.connected.firstElement()).describe().split("\n");
        String[] a = ((TransportInfo)cb.accepted.firstElement()).describe().split("\n");
        assertEquals(c[1].replace("local", ""), a[2].replace("remote", ""));
        assertEquals(c[2].replace("remote", ""), a[1].replace("local", ""));
        // Destroying the client closes its connection, and the close callback gets the same
        // TransportInfo object the connect callback saw.
        client.destroy();
        cb.awaitClosed(1);
        assertSame(cb.connected.firstElement(), cb.closed.firstElement());
    }

    @Test
    public void brokenMessagesAndClosedConnections() throws Exception {
        Properties props = props("threaded", "threaded");
        Acceptor[] acc = new Acceptor[1];
        server(props, acc, new Echo());
        // A raw connection sends 12 bytes that are not a GIOP header; the server answers with a
        // GIOP message whose byte 7, after 4 magic, 2 version and 1 flag bytes, is MessageError.
        Transport raw = acc[0].connect_self();
        raw.send(new Buffer("NOT A GIOP M".getBytes(), 12), true);
        Buffer buf = new Buffer(12);
        raw.receive(buf, true);
        assertEquals("GIOP", new String(buf.data(), 0, 4));
        assertEquals(org.omg.GIOP.MsgType._MessageError, buf.data()[7]);
        raw.close();

        ORB client = orb(props);
        // A client now talks to a fake server that ends three connections in different ways.
        CB cb = new CB();
        ConFactoryRegistryHelper.narrow(client.resolve_initial_references("OCIConFactoryRegistry"))
            .get_factory(0).get_info().add_connect_cb(cb);
        Acceptor fake = iiopAcceptor(client);
        Thread t = new Thread(() -> {
            Transport junk = fake.accept(true);
            // The first request on this connection is the oneway ping; it still gets an empty
            // reply with status 0.
            reply(junk, 0, out -> {});
            junk.receive(new Buffer(12), true); // the next request is sent before the junk comes
            // 12 non-GIOP bytes then reach the client while add(1, 2) awaits its reply, and the
            // client reports COMM_FAILURE.
            junk.send(new Buffer("NOT A GIOP M".getBytes(), 12), true);
            Transport once = fake.accept(true);
            // The second connection serves add(2, 3) with 5, then closes.
            reply(once, 0, out -> out.write_long(5));
            once.close(); // a reply that comes just before its connection closes is read
            // The third connection serves add(3, 3) with 6.
            reply(fake.accept(true), 0, out -> out.write_long(6));
        });
        t.start();
        org.omg.CORBA.Object obj = client._OB_createObject(ior(fake, "fake"));
        Echo.call(obj, "ping", false, out -> {});
        try {
            Echo.add(obj, 1, 2);
            fail();
        } catch (org.omg.CORBA.COMM_FAILURE ex) {
        }
        assertEquals(5, Echo.add(obj, 2, 3));
        // Both the junk connection and the one closed after its reply have closed before the third
        // call.
        cb.awaitClosed(2);
        assertEquals(6, Echo.add(obj, 3, 3));
        // One connect each for the junk, once and last connections.
        assertEquals(3, cb.connected.size());
        t.join();
        fake.close();
    }

    @Test
    public void deactivateAndDestroyEndTheirThreads() throws Exception {
        // Counted before either ORB exists; a call between threaded ORBs must start threads, and
        // destroying both must bring the count back down within await's limit.
        int before = Thread.activeCount();
        Properties props = props("threaded", "threaded");
        Echo echo = new Echo();
        ORB server = server(props, new Acceptor[1], echo);
        ORB client = orb(props);
        Echo.add(ref(client, server, echo), 1, 2);
        assertTrue(Thread.activeCount() > before);
        client.destroy();
        server.destroy();
        await(() -> Thread.activeCount() <= before);
    }
}
