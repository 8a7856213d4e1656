/*
 * Narrows a generic object to the connector factory registry by a plain Java cast. Null stays
 * null, and any other type raises BAD_PARAM.
 */
package com.veltania.OCI;

public final class ConFactoryRegistryHelper {
    public static ConFactoryRegistry narrow(org.omg.CORBA.Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return (ConFactoryRegistry)obj;
        } catch (ClassCastException ex) {
            throw new org.omg.CORBA.BAD_PARAM();
        }
    }
}
