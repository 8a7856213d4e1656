/*
 * Holds the one exception, if any, recorded for a request; setting it replaces the previous one.
 */
package com.veltania.CORBA;

public final class Environment extends org.omg.CORBA.Environment {
    private Exception exception_;

    public Exception exception() {
        return exception_;
    }

    public void exception(Exception ex) {
        exception_ = ex;
    }

    public void clear() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
