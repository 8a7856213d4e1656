/*
 * Pairs a writer and a reader for standard system exceptions on the package's own streams. The
 * reader rebuilds the exception class by reflection from the id that the writer produced.
 */
package com.veltania.CORBA;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

final class Util {
    private static final String PREFIX = "IDL:omg.org/CORBA/";

    private Util() {
    }

    //
    // A system exception travels as its repository id, minor code and
    // completion status.
    //
    static void marshalSystemException(OutputStream out, SystemException ex) {
        // For example, COMM_FAILURE goes out as IDL:omg.org/CORBA/COMM_FAILURE:1.0, and the reader
        // later recovers the simple class name from it.
        out.write_string(PREFIX + ex.getClass().getSimpleName() + ":1.0");
        out.write_ulong(ex.minor);
        out.write_ulong(ex.completed.value());
    }

    /**
     * Never returns normally. It reads the three fields in the order marshalSystemException writes
     * them and then always throws.
     */
    static void unmarshalSystemExceptionThrow(InputStream in) {
        String id = in.read_string();
        int minor = in.read_ulong();
        CompletionStatus status = CompletionStatus.from_int(in.read_ulong());
        SystemException ex;
        try {
            // Cuts off the prefix and the version suffix, so ...CORBA/COMM_FAILURE:1.0 gives
            // COMM_FAILURE. An id that is too short or has no colon throws here instead.
            String name = id.substring(PREFIX.length(), id.lastIndexOf(':'));
            ex = (SystemException)Class.forName("org.omg.CORBA." + name)
                .getConstructor(String.class, int.class, CompletionStatus.class)
                .newInstance("", minor, status);
        } catch (ReflectiveOperationException | RuntimeException ex2) {
            // Covers an unknown class, a missing constructor and a class that is not a
            // SystemException; the received id is kept as the message.
            ex = new org.omg.CORBA.UNKNOWN(id, minor, status);
        }
        throw ex;
    }
}
