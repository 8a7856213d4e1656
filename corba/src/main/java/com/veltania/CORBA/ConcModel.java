/*
 * A closed set of two concurrency models, blocking and threaded, each a single instance with an
 * int code, so they can be compared with ==.
 */
package com.veltania.CORBA;

//
// The concurrency model of the ORB's clients or of the BOA's servers.
//
public final class ConcModel {
    public final static int _blocking = 0;
    public final static ConcModel blocking = new ConcModel(_blocking);
    public final static int _threaded = 1;
    public final static ConcModel threaded = new ConcModel(_threaded);

    private int value_;

    private ConcModel(int value) {
        value_ = value;
    }

    public int value() {
        return value_;
    }

    /**
     * A null or "blocking" string gives blocking, "threaded" gives threaded, and any other text
     * raises INITIALIZE.
     */
    static ConcModel from_string(String s) {
        if (s == null || s.equals("blocking")) {
            return blocking;
        } else if (s.equals("threaded")) {
            return threaded;
        }
        throw new org.omg.CORBA.INITIALIZE("unknown concurrency model `" + s + "'");
    }
}
