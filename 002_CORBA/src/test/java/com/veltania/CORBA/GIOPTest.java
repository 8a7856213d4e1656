package com.veltania.CORBA;

import static org.junit.Assert.*;

import com.veltania.OCI.*;

import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.portable.ApplicationException;

public class GIOPTest {
    private Vector orbs_ = new Vector();

    static Properties props(String orbModel, String boaModel) {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.veltania.CORBA.ORB");
        props.put("ooc.orb.conc_model", orbModel);
        props.put("ooc.boa.conc_model", boaModel);
        return props;
    }

    ORB orb(Properties props) {
        ORB orb = (ORB)org.omg.CORBA.ORB.init(new String[0], props);
        orbs_.addElement(orb);
        return orb;
    }

    static Acceptor iiopAcceptor(ORB orb) throws Exception {
        AccFactoryRegistry reg = AccFactoryRegistryHelper.narrow(orb.resolve_initial_references("OCIAccFactoryRegistry"));
        org.omg.CORBA.Any port = orb.create_any();
        port.insert_long(0);
        return reg.get_factory(0).create_acceptor(new Param[] { new Param("port", port) });
    }

    // A server ORB whose BOA serves the given servants in a thread of its own.
    ORB server(Properties props, Acceptor[] acc, org.omg.CORBA.portable.ObjectImpl... servants) throws Exception {
        ORB orb = orb(props);
        BOA boa = orb.BOA_init(new String[0], props);
        acc[0] = iiopAcceptor(orb);
        boa.add_acceptor(acc[0]);
        for (org.omg.CORBA.portable.ObjectImpl s : servants) {
            orb.connect(s);
        }
        new Thread(boa::impl_is_ready).start();
        return orb;
    }

    org.omg.CORBA.Object ref(ORB client, ORB server, org.omg.CORBA.Object obj) {
        return client.string_to_object(server.object_to_string(obj));
    }

    @After
    public void destroy() {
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
        assertEquals(5, Echo.add(obj, 2, 3));
        org.omg.CORBA.Object t = ref(client, server, target);
        assertEquals(42, Echo.call(obj, "call", true, out -> out.write_Object(t)).read_long());
    }
}
