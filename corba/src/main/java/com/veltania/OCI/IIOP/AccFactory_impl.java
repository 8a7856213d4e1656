/*
 * Builds TCP acceptors from named Any parameters and reports its own fixed id, tag and
 * description.
 */
package com.veltania.OCI.IIOP;

import com.veltania.OCI.AccFactoryInfo;
import com.veltania.OCI.Acceptor;
import com.veltania.OCI.InvalidParam;
import com.veltania.OCI.Param;

import org.omg.IOP.TAG_INTERNET_IOP;

//
// The TCP acceptor factory, plug-in id 0. It is its own info.
//
public final class AccFactory_impl extends com.veltania.CORBA.LocalObject implements com.veltania.OCI.AccFactory, AccFactoryInfo {
    public int id() {
        return 0;
    }

    public int tag() {
        return TAG_INTERNET_IOP.value;
    }

    public String describe() {
        return "IIOP Acceptor Factory";
    }

    public AccFactoryInfo get_info() {
        return this;
    }

    //
    // Takes "host" (a string) and "port" (a long, 0 for any free port).
    //
    public Acceptor create_acceptor(Param[] params) throws InvalidParam {
        // These defaults hold when a parameter is absent; a name given twice keeps its later
        // value.
        String host = "localhost";
        int port = 0;
        for (int i = 0; i < params.length; i++) {
            try {
                if (params[i].name.equals("host")) {
                    host = params[i].value.extract_string();
                } else if (params[i].name.equals("port")) {
                    port = params[i].value.extract_long();
                } else {
                    // InvalidParam is not a BAD_OPERATION, so it escapes the catch below
                    // unchanged.
                    throw new InvalidParam(params[i], "unknown parameter");
                }
            } catch (org.omg.CORBA.BAD_OPERATION ex) {
                // The extract call raises this when the Any holds another type, for example a port
                // given as a string.
                throw new InvalidParam(params[i], "wrong type");
            }
        }
        // Binding happens in the Acceptor_impl constructor, which throws COMM_FAILURE if the host
        // or port cannot be used.
        return new Acceptor_impl(host, port);
    }
}
