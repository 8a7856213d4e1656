/*
 * Holder for passing an AccFactoryInfo by reference. The type is local, so its stream methods
 * throw MARSHAL and _type() throws BAD_OPERATION, which leaves only the value field usable.
 */
package com.veltania.OCI.BiDir;

public final class AccFactoryInfoHolder implements org.omg.CORBA.portable.Streamable {
    public com.veltania.OCI.BiDir.AccFactoryInfo value;

    public AccFactoryInfoHolder() {
    }

    public AccFactoryInfoHolder(com.veltania.OCI.BiDir.AccFactoryInfo value) {
        this.value = value;
    }

    public void _read(org.omg.CORBA.portable.InputStream in) {
        throw new org.omg.CORBA.MARSHAL();
    }

    public void _write(org.omg.CORBA.portable.OutputStream out) {
        throw new org.omg.CORBA.MARSHAL();
    }

    public org.omg.CORBA.TypeCode _type() {
        throw new org.omg.CORBA.BAD_OPERATION();
    }
}
