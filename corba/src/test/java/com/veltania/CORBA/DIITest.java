/*
 * Tests the dynamic invocation interface against Echo servants: each test gets a threaded server
 * ORB and a client ORB of a chosen model, builds Requests by hand and checks in, inout and out
 * arguments, deferred and oneway sends, timeouts and exceptions. Every ORB made is kept in orbs_
 * so teardown can destroy them all after each test.
 */
package com.veltania.CORBA;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

public class DIITest {
    private Vector orbs_ = new Vector();
    /**
     * The client ORB made by the last target call; add uses it for TypeCodes, so target must run
     * first.
     */
    private ORB client_;
    /**
     * Client concurrency models that the looping tests try in turn.
     */
    static final String[] MODELS = { "blocking", "threaded" };

    // calc(in a, inout b, out c) returns a * b; b becomes a + b, c is a - b.
    static class Calc extends Echo {
        /**
         * Answers every operation name the same way. Results after the return value follow
         * argument order, the new b then c, so a = 6 and b = 4 give 24, 10 and 2.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            int a = in.read_long(), b = in.read_long();
            OutputStream out = rh.createReply();
            out.write_long(a * b);
            out.write_long(a + b);
            out.write_long(a - b);
            return out;
        }
    }

    // The servant, served by a threaded server ORB, as seen by a client ORB of the given model.
    private org.omg.CORBA.Object target(String model, String timeout, Echo servant) throws Exception {
        // Server and client share one Properties object; the timeout is put in only after the
        // server exists, so only the client ORB gets it.
        var props = GIOPTest.props(model, "threaded");
        ORB server = (ORB)org.omg.CORBA.ORB.init(new String[0], props);
        orbs_.addElement(server);
        BOA boa = server.BOA_init(new String[0], props);
        boa.add_acceptor(GIOPTest.iiopAcceptor(server));
        server.connect(servant);
        // impl_is_ready blocks, so it runs on its own thread while the test goes on.
        new Thread(boa::impl_is_ready).start();
        // Tests pass "-1" or "100"; with 100 and a 300 ms servant delay, calls raise NO_RESPONSE.
        props.put("ooc.orb.timeout", timeout);
        client_ = (ORB)org.omg.CORBA.ORB.init(new String[0], props);
        orbs_.addElement(client_);
        // The reference goes through its string form, so the client holds a reference made by its
        // own ORB.
        return client_.string_to_object(server.object_to_string(servant));
    }

    /**
     * A DII request for add(a, b) returning a long; for a = 2 and b = 3 the servant answers 5.
     */
    private Request add(org.omg.CORBA.Object obj, int a, int b) {
        var req = obj._request("add");
        req.add_in_arg().insert_long(a);
        req.add_in_arg().insert_long(b);
        req.set_return_type(client_.get_primitive_tc(TCKind.tk_long));
        return req;
    }

    @After
    public void destroy() {
        // Newest first, so each client ORB is destroyed before the server it talks to.
        for (int i = orbs_.size() - 1; i >= 0; i--) {
            ((ORB)orbs_.elementAt(i)).destroy();
        }
    }

    @Test
    public void invokeWithInInoutOutArgumentsAndReturnValue() throws Exception {
        // Calc reads a = 6 from the in argument and b = 4 from the inout argument.
        var req = target("threaded", "-1", new Calc())._request("calc");
        req.add_in_arg().insert_long(6);
        var b = req.add_inout_arg();
        b.insert_long(4);
        var tc = client_.get_primitive_tc(TCKind.tk_long);
        // The out argument gets only a type; its value is filled from the reply.
        req.add_out_arg().type(tc);
        req.set_return_type(tc);
        req.invoke();
        // Return 6 * 4 = 24; b is updated in the same Any to 6 + 4 = 10; the out argument, at
        // index 2 after a and b, holds 6 - 4 = 2.
        assertEquals(24, req.return_value().extract_long());
        assertEquals(10, b.extract_long());
        assertEquals(2, req.arguments().item(2).value().extract_long());
    }

    @Test
    public void deferredRequestIsPolledOrAwaited() throws Exception {
        for (String model : MODELS) {
            var echo = new Echo();
            // The servant holds every add for 200 ms, long enough for the first poll to find no
            // reply.
            echo.delay = 200;
            var obj = target(model, "-1", echo);
            for (int polls : new int[] { 0, 1, -1 }) { // none, one, until the reply is in
                // polls doubles as the first operand, so the expected results are 0 + 3, 1 + 3 and
                // -1 + 3, which is 3, 4 and 2.
                var req = add(obj, polls, 3);
                req.send_deferred();
                if (polls != 0) {
                    // Polling right after the send is false because the servant is still in its
                    // delay.
                    assertFalse(req.poll_response());
                }
                // With -1, keep polling until the reply is in, so get_response is reached only
                // after it has arrived.
                while (polls < 0 && !req.poll_response()) {
                    Thread.sleep(10);
                }
                req.get_response();
                assertEquals(polls + 3, req.return_value().extract_long());
            }
        }
    }

    @Test
    public void onewayReachesServant() throws Exception {
        var echo = new Echo();
        var obj = target("threaded", "-1", echo);
        obj._request("ping").send_oneway();
        // A two-way call on the same connection, so the ping has been handled when it returns.
        add(obj, 1, 1).invoke(); // served after the ping, on one connection
        assertEquals(1, echo.pings);
    }

    @Test
    public void lateReplyRaisesNoResponseAndIsDropped() throws Exception {
        // With a 100 ms client timeout against a 300 ms servant delay, both the synchronous and
        // the deferred call time out.
        for (String model : MODELS) {
            var echo = new Echo();
            echo.delay = 300;
            var obj = target(model, "100", echo);
            assertThrows(NO_RESPONSE.class, () -> Echo.add(obj, 1, 2));
            var req = add(obj, 3, 4);
            req.send_deferred();
            assertThrows(NO_RESPONSE.class, req::get_response);
            Thread.sleep(700); // both late replies arrive
            // With no delay, the next call must get its own reply, 5 + 6 = 11, not one of the late
            // replies for 1 + 2 or 3 + 4.
            echo.delay = 0;
            assertEquals(11, Echo.add(obj, 5, 6));
        }
    }

    @Test
    public void userExceptionInEnvSystemExceptionThrown() throws Exception {
        var obj = target("threaded", "-1", new Echo());
        // fail answers with a user exception reply; invoke does not throw it but leaves an
        // UnknownUserException in the request's environment.
        var req = obj._request("fail");
        req.add_in_arg().insert_string("no");
        req.invoke();
        assertTrue(req.env().exception() instanceof UnknownUserException);
        // A system exception is thrown from invoke instead, keeping the minor code 7 that the
        // servant set.
        assertEquals(7, assertThrows(NO_PERMISSION.class, obj._request("sys")::invoke).minor);
    }
}
