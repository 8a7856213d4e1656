package example;

import com.veltania.BiDir.Util;
import com.veltania.CORBA.BOA;
import com.veltania.OCI.AccFactoryRegistry;
import com.veltania.OCI.AccFactoryRegistryHelper;
import com.veltania.OCI.ConFactoryRegistryHelper;
import com.veltania.OCI.Param;
import com.veltania.OCI.ParamSeqHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

//
// The example application. "server <ior-file>" serves a Greeter and writes
// its reference to the file; "client <ior-file>" hands the Greeter a
// Callback object of its own, which the Greeter calls before it answers.
// The servants and the call() below are what an IDL compiler's skeletons
// and stubs would be. Both run over BiDir: the server listens through a
// BiDir acceptor over IIOP, the client listens on no port and is called
// back over its own connection to the server.
//
public final class Main {
    /**
     * Index of the BiDir acceptor factory, used with get_factory when the acceptor is created.
     */
    static final int BIDIR_ID = 1;
    static final int BIDIR_TAG = 100;

    static final class Greeter extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { "IDL:example/Greeter:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            String name = in.read_string();
            org.omg.CORBA.Object callback = in.read_Object();
            System.out.println("server: hello from " + name);
            // The callback is called before the reply is written, over the client's own connection
            // to the server.
            call(callback, "notify", "the server calls you back, " + name, null);
            OutputStream out = rh.createReply();
            out.write_string("hello, " + name);
            return out;
        }
    }

    static final class Callback extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { "IDL:example/Callback:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            System.out.println("client: callback received: " + in.read_string());
            return rh.createReply();
        }
    }

    static InputStream call(org.omg.CORBA.Object obj, String op, String s, org.omg.CORBA.Object arg) {
        ObjectImpl o = (ObjectImpl)obj;
        // The request is rebuilt and sent again for as long as the ORB throws RemarshalException.
        for (;;) {
            try {
                OutputStream out = o._request(op, true);
                out.write_string(s);
                if (arg != null) {
                    out.write_Object(arg);
                }
                return o._invoke(out);
            } catch (RemarshalException ex) {
            } catch (ApplicationException ex) {
                // These stubs map no user exceptions, so one is reported as UNKNOWN carrying its
                // repository id.
                throw new org.omg.CORBA.UNKNOWN(ex.getId());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are needed, and the role must be "server" or "client".
        if (args.length != 2 || !args[0].matches("server|client")) {
            System.err.println("usage: example.Main server|client <ior-file>");
            System.exit(1);
        }
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.veltania.CORBA.ORB");
        props.put("ooc.orb.conc_model", "threaded");
        props.put("ooc.boa.conc_model", "threaded");
        com.veltania.CORBA.ORB orb = (com.veltania.CORBA.ORB)org.omg.CORBA.ORB.init(args, props);
        // BiDir on, with the role as this process's peer id, as -BIDIRpeer would give it.
        Util.parseArgs(orb, new String[] { "-BIDIRpeer", args[0] }, props);
        Util.validateProperties(orb, props);
        AccFactoryRegistry accReg = AccFactoryRegistryHelper.narrow(orb.resolve_initial_references("OCIAccFactoryRegistry"));
        // The peer id read here is the one parseArgs stored in props from -BIDIRpeer.
        Util.installFactories(orb, BIDIR_ID, BIDIR_TAG, props.getProperty("ooc.bidir.peer"),
                              ConFactoryRegistryHelper.narrow(orb.resolve_initial_references("OCIConFactoryRegistry"))
                              .get_factory(0), accReg.get_factory(0));
        // The server's acceptor wraps an IIOP one ("params": the IIOP params); the client's only takes callbacks.
        org.omg.CORBA.Any value = orb.create_any();
        if (args[0].equals("server")) {
            // The server's BiDir acceptor wraps an IIOP acceptor, given an empty param list.
            ParamSeqHelper.insert(value, new Param[0]);
        } else {
            value.insert_boolean(true);
        }
        Param param = new Param(args[0].equals("server") ? "params" : "callback", value);
        BOA boa = orb.BOA_init(args, props);
        boa.add_acceptor(accReg.get_factory(BIDIR_ID).create_acceptor(new Param[] { param }));
        if (args[0].equals("server")) {
            Greeter greeter = new Greeter();
            orb.connect(greeter);
            // The reference is written before impl_is_ready, which blocks for the life of the
            // server.
            Files.writeString(Path.of(args[1]), orb.object_to_string(greeter));
            System.out.println("server: ready");
            boa.impl_is_ready();
        } else {
            Callback callback = new Callback();
            orb.connect(callback);
            // The client serves its Callback on another thread, since main is blocked in call()
            // while the Greeter calls back.
            new Thread(boa::impl_is_ready).start();
            // trim drops any whitespace around the stringified reference in the file.
            org.omg.CORBA.Object greeter = orb.string_to_object(Files.readString(Path.of(args[1])).trim());
            System.out.println("client: server answered: " + call(greeter, "hello", "client", callback).read_string());
            // By now the callback has run, since the Greeter calls it before it answers.
            orb.destroy();
        }
    }
}
