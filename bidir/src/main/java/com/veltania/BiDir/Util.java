/*
 * Wires bidirectional transport support into an ORB and checks its configuration. installFactories
 * looks up the ORB's connection-factory and acceptor-factory registries and registers one BiDir
 * factory of each kind for an ID unless one is already there. The acceptor factory shares the
 * connection factory's transport manager. parseArgs turns the -BIDIR command-line option into the
 * ooc.bidir.peer property, and validateProperties then rejects bad ooc.bidir values and a missing
 * peer, so parsing is expected to run before validation.
 */
package com.veltania.BiDir;

import com.veltania.OB.Assert;
import com.veltania.OB.Logger;
import com.veltania.OB.LoggerOperations;
import com.veltania.OB.OptionFilter;
import com.veltania.OCI.AccFactory;
import com.veltania.OCI.AccFactoryRegistryHelper;
import com.veltania.OCI.AccFactoryRegistryOperations;
import com.veltania.OCI.BiDir.AccFactory_impl;
import com.veltania.OCI.BiDir.ConFactory_impl;
import com.veltania.OCI.ConFactory;
import com.veltania.OCI.ConFactoryRegistryHelper;
import com.veltania.OCI.ConFactoryRegistryOperations;
import com.veltania.OCI.FactoryAlreadyExists;
import com.veltania.OCI.NoSuchFactory;

import java.util.Enumeration;
import java.util.Properties;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

public final class Util {
    private Util() {
    }

    /**
     * A second call with the same ID reuses the registered factories and ignores the new tag, peer
     * and delegates.
     */
    public static void installFactories(ORB orb, int id, int tag, String peer, ConFactory delegateConFactory, AccFactory delegateAccFactory) {
        //
        // Register the connection factory for the given ID
        //
        ConFactoryRegistryOperations conFactoryRegistry = null;
        try {
	    conFactoryRegistry = ConFactoryRegistryHelper.narrow(orb.resolve_initial_references("OCIConFactoryRegistry"));
	} catch(InvalidName ex) {
	    throw new INITIALIZE("Cannot resolve OCIConFactoryRegistry");
	}

        ConFactory_impl conFactory = null;
        try {
            // A missing factory surfaces as NoSuchFactory, which is swallowed and leaves null so
            // the block below creates one.
            conFactory = (ConFactory_impl)conFactoryRegistry.get_factory(id);
        } catch(NoSuchFactory ex) {
        }

        if(conFactory == null) {
            conFactory = new ConFactory_impl(id, tag, peer, delegateConFactory);
            try {
                conFactoryRegistry.add_factory(conFactory);
            } catch(FactoryAlreadyExists ex) {
                // Cannot happen
            }
        }

        //
        // Register the acceptor factory for the given ID
        //
        AccFactoryRegistryOperations accFactoryRegistry = null;
        try {
            accFactoryRegistry = AccFactoryRegistryHelper.narrow(orb.resolve_initial_references("OCIAccFactoryRegistry"));
	} catch(InvalidName ex) {
	    throw new INITIALIZE("Cannot resolve OCIAccFactoryRegistry");
	}

        AccFactory_impl accFactory = null;
        try {
            accFactory = (AccFactory_impl)accFactoryRegistry.get_factory(id);
        } catch(NoSuchFactory ex) {
        }

        if(accFactory == null) {
            // Takes the transport manager from whichever connection factory is registered, new or
            // pre-existing, so both factories for this ID share one transport state.
            accFactory = new AccFactory_impl(conFactory.transportManager(), delegateAccFactory);
            try {
                accFactoryRegistry.add_factory(accFactory);
            } catch(FactoryAlreadyExists ex) {
                // Cannot happen
            }
        }
    }

    /**
     * Returns args without the BiDir options. The first value of a peer option is stored as
     * ooc.bidir.peer and overwrites any earlier value in props.
     */
    public static String[] parseArgs(ORB orb, String[] args, Properties props) {
        Assert.assert_(props != null);

        OptionFilter.Option[] opts = null;
        // Requires the ORB to be the com.veltania.CORBA.ORB implementation; any other ORB fails
        // this cast with ClassCastException.
        Logger logger = ((com.veltania.CORBA.ORB)orb).logger();

        OptionFilter filter = new OptionFilter("BiDir", "-BIDIR");
        filter.add("peer", 1);
        opts = filter.parse(logger, args);
        for(int i = 0; i < opts.length; i++) {
            String name = opts[i].name;
            String[] values = opts[i].value;
            if(name.equals("peer")) {
                props.put("ooc.bidir.peer", values[0]);
            }
        }

        return filter.filter(args);
    }

    /**
     * Only keys starting with ooc.bidir. are examined, and other keys pass untouched. A bad value
     * or an absent peer is logged as an error and raised as INITIALIZE.
     */
    public static void validateProperties(ORB orb, Properties props) {
        String peer = null;
        String mode = "both";
        LoggerOperations logger = ((com.veltania.CORBA.ORB)orb).logger();

        Enumeration names = props.propertyNames();

        while(names.hasMoreElements()) {
            String name = (String)names.nextElement();
            if(name.startsWith("ooc.bidir.")) {
                String value = props.getProperty(name);
                Assert.assert_(value != null);
                if(name.equals("ooc.bidir.peer")) {
                    // A blank value such as three spaces trims to length 0 and is rejected, but
                    // the untrimmed value is the one kept.
                    if(value.trim().length() == 0) {
                        String s = "BiDir: invalid value for ooc.bidir.peer";
                        logger.error(s);
                        throw new INITIALIZE(s);
                    }
                    peer = value;
                } else if(name.equals("ooc.bidir.mode")) {
                    // The comparison is case-sensitive, so Client fails. Mode defaults to both
                    // when unset.
                    if(!value.equals("client") && !value.equals("server") && !value.equals("both")) {
                        String s = "BiDir: invalid value for ooc.bidir.mode: " + value;
                        logger.error(s);
                        throw new INITIALIZE(s);
                    }
                    mode = value;
                } else {
                    // Unknown ooc.bidir keys only warn, so a misspelled key such as ooc.bidir.per
                    // ends in the missing-peer error below rather than an error of its own.
                    logger.warning("BiDir: unknown property `" + name + "'");
                }
            }
        }

        if(peer == null) {  
            String s = "BiDir: no peer ID value specified";
            logger.error(s);
            throw new INITIALIZE(s);
        }
    }
}
