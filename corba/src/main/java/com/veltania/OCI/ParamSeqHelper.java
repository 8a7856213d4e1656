/*
 * Stores a Param array in an Any by wrapping it in a ParamSeqHolder Streamable, and gets it back
 * by unwrapping that holder.
 */
package com.veltania.OCI;

public final class ParamSeqHelper {
    public static void insert(org.omg.CORBA.Any any, Param[] val) {
        any.insert_Streamable(new ParamSeqHolder(val));
    }

    public static Param[] extract(org.omg.CORBA.Any any) {
        try {
            return ((ParamSeqHolder)any.extract_Streamable()).value;
        } catch (ClassCastException ex) {
            // The Any held a Streamable of some other class, so the cast failed; this is reported
            // as BAD_OPERATION.
            throw new org.omg.CORBA.BAD_OPERATION();
        }
    }
}
