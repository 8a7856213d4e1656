/*
 * Helper for the local AccFactoryInfo type. The type cannot be marshaled, so every Any and stream
 * method throws MARSHAL and type() throws BAD_OPERATION. Only id() and narrow() return values.
 */
package com.veltania.OCI.BiDir;

public final class AccFactoryInfoHelper {
    public static void insert(org.omg.CORBA.Any a, com.veltania.OCI.BiDir.AccFactoryInfo t) {
        throw new org.omg.CORBA.MARSHAL();
    }

    public static com.veltania.OCI.BiDir.AccFactoryInfo extract(org.omg.CORBA.Any a) {
        throw new org.omg.CORBA.MARSHAL();
    }

    public static org.omg.CORBA.TypeCode type() {
        throw new org.omg.CORBA.BAD_OPERATION();
    }

    public static java.lang.String id() {
        return "IDL:ooc.com/OCI/BiDir/AccFactoryInfo:1.0";
    }

    public static com.veltania.OCI.BiDir.AccFactoryInfo read(org.omg.CORBA.portable.InputStream in) {
        throw new org.omg.CORBA.MARSHAL();
    }

    public static void write(org.omg.CORBA.portable.OutputStream out, com.veltania.OCI.BiDir.AccFactoryInfo v) {
        throw new org.omg.CORBA.MARSHAL();
    }

    /**
     * Narrowing is a plain Java cast: null passes through, and for an object not implementing the
     * interface the ClassCastException becomes BAD_PARAM.
     */
    public static com.veltania.OCI.BiDir.AccFactoryInfo narrow(org.omg.CORBA.Object obj) {
        if(obj == null) {
            return null;
        } else {
            try {
                return (com.veltania.OCI.BiDir.AccFactoryInfo)obj;
            } catch(java.lang.ClassCastException ex) {
                throw new org.omg.CORBA.BAD_PARAM();
            }
        }
    }
}
