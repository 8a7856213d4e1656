/*
 * Narrows a generic object to the acceptor factory registry by a plain Java cast. Null stays null,
 * and any other type raises BAD_PARAM.
 */
package com.veltania.OCI;

public final class AccFactoryRegistryHelper {
    public static AccFactoryRegistry narrow(org.omg.CORBA.Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return (AccFactoryRegistry)obj;
        } catch (ClassCastException ex) {
            throw new org.omg.CORBA.BAD_PARAM();
        }
    }
}
