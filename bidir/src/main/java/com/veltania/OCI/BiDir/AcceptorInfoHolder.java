/*
 * Holder for an AcceptorInfo out or inout value. The type is local, so _read and _write throw
 * MARSHAL and _type() throws BAD_OPERATION, leaving only the value field.
 */
package com.veltania.OCI.BiDir;

public final class AcceptorInfoHolder implements org.omg.CORBA.portable.Streamable {
    public com.veltania.OCI.BiDir.AcceptorInfo value;

    public AcceptorInfoHolder() {
    }

    public AcceptorInfoHolder(com.veltania.OCI.BiDir.AcceptorInfo value) {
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
