/*
 * Separates registered options from an argument list. parse returns each recognised option with
 * the values that follow it, and filter returns the other arguments. Both use the same nargs
 * lookup, so an option and its values are always skipped together.
 */
package com.veltania.OB;

import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.INITIALIZE;

//
// Picks the arguments <prefix><option> value... of the options added to it.
//
public final class OptionFilter {
    /**
     * One parsed occurrence, named without the prefix, holding exactly as many values as were
     * registered for it.
     */
    public static final class Option {
        public String name;
        public String[] value;

        public Option(String name, String[] value) {
            this.name = name;
            this.value = value;
        }
    }

    private String name_;
    private String prefix_;
    /**
     * Maps an option name without the prefix to its value count; adding the same name again
     * replaces the count.
     */
    private Hashtable options_ = new Hashtable();

    public OptionFilter(String name, String prefix) {
        name_ = name;
        prefix_ = prefix;
    }

    public void add(String option, int nargs) {
        options_.put(option, Integer.valueOf(nargs));
    }

    // The number of values that arg takes, or -1 if it is none of ours.
    private int nargs(String arg) {
        Integer n = arg.startsWith(prefix_) ? (Integer)options_.get(arg.substring(prefix_.length())) : null;
        return n == null ? -1 : n.intValue();
    }

    public Option[] parse(Logger logger, String[] args) {
        Vector opts = new Vector();
        for (int i = 0; i < args.length; i++) {
            int n = nargs(args[i]);
            if (n < 0) {
                continue;
            }
            // A one-value option given as the last argument makes i + 1 equal args.length, so the
            // error is logged and INITIALIZE is thrown.
            if (i + n >= args.length) {
                String s = name_ + ": argument expected for `" + args[i] + "'";
                logger.error(s);
                throw new INITIALIZE(s);
            }
            // With prefix -ORB and id registered for one value, the arguments -ORBid x yield the
            // name id and the values {x}.
            opts.addElement(new Option(args[i].substring(prefix_.length()), java.util.Arrays.copyOfRange(args, i + 1, i + 1 + n)));
            // Moves past the values so they are not tested as options themselves.
            i += n;
        }
        Option[] result = new Option[opts.size()];
        opts.copyInto(result);
        return result;
    }

    public String[] filter(String[] args) {
        Vector rest = new Vector();
        for (int i = 0; i < args.length; i++) {
            int n = nargs(args[i]);
            if (n < 0) {
                rest.addElement(args[i]);
            } else {
                // Skips the option's values too, but unlike parse it reports no missing values.
                i += n;
            }
        }
        String[] result = new String[rest.size()];
        rest.copyInto(result);
        return result;
    }
}
