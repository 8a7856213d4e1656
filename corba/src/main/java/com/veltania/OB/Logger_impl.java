package com.veltania.OB;

//
// The ORB's default logger: every message goes to standard error.
//
public final class Logger_impl extends com.veltania.CORBA.LocalObject implements Logger {
    public void error(String msg) {
        // The bracketed tag marks the level, since errors and warnings share one stream.
        System.err.println("[ error: " + msg + " ]");
    }

    public void warning(String msg) {
        System.err.println("[ warning: " + msg + " ]");
    }
}
