/*
 * Narrows a generic object by a plain Java cast. Null stays null, and an object of another type
 * raises BAD_PARAM.
 */
package com.veltania.OB;

public final class ProtocolPolicyHelper {
    public static ProtocolPolicy narrow(org.omg.CORBA.Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return (ProtocolPolicy)obj;
        } catch (ClassCastException ex) {
            throw new org.omg.CORBA.BAD_PARAM();
        }
    }
}
