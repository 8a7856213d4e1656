/*
 * Helper for the local AcceptorInfo type. All Any and stream methods throw MARSHAL, type() throws
 * BAD_OPERATION, and only id() and narrow() return values, so instances are never sent over the
 * wire through this helper.
 */
package com.veltania.OCI.BiDir;

public final class AcceptorInfoHelper {
    public static void insert(org.omg.CORBA.Any a, com.veltania.OCI.BiDir.AcceptorInfo t) {
        throw new org.omg.CORBA.MARSHAL();
    }

    public static com.veltania.OCI.BiDir.AcceptorInfo extract(org.omg.CORBA.Any a) {
        throw new org.omg.CORBA.MARSHAL();
    }

    public static org.omg.CORBA.TypeCode type() {
        throw new org.omg.CORBA.BAD_OPERATION();
    }

    public static java.lang.String id() {
        return "IDL:ooc.com/OCI/BiDir/AcceptorInfo:1.0";
    }

    public static com.veltania.OCI.BiDir.AcceptorInfo read(org.omg.CORBA.portable.InputStream in) {
        throw new org.omg.CORBA.MARSHAL();
    }

    public static void write(org.omg.CORBA.portable.OutputStream out, com.veltania.OCI.BiDir.AcceptorInfo v) {
        throw new org.omg.CORBA.MARSHAL();
    }

    /**
     * A plain Java cast: null yields null, and a wrong type is reported as BAD_PARAM instead of
     * ClassCastException.
     */
    public static com.veltania.OCI.BiDir.AcceptorInfo narrow(org.omg.CORBA.Object obj) {
        if(obj == null) {
            return null;
        } else {
            try {
                return (com.veltania.OCI.BiDir.AcceptorInfo)obj;
            } catch(java.lang.ClassCastException ex) {
                throw new org.omg.CORBA.BAD_PARAM();
            }
        }
    }
}
