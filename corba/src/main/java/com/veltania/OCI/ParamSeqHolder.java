package com.veltania.OCI;

//
// Params are local to the ORB: a Param sequence lives in an Any as this
// Streamable and is never marshalled.
//
public final class ParamSeqHolder implements org.omg.CORBA.portable.Streamable {
    public Param[] value;

    public ParamSeqHolder() {
    }

    public ParamSeqHolder(Param[] value) {
        this.value = value;
    }

    /**
     * Both directions raise MARSHAL, so any attempt to send a Param sequence fails here.
     */
    public void _read(org.omg.CORBA.portable.InputStream in) {
        throw new org.omg.CORBA.MARSHAL();
    }

    public void _write(org.omg.CORBA.portable.OutputStream out) {
        throw new org.omg.CORBA.MARSHAL();
    }

    /**
     * There is no TypeCode for this sequence.
     */
    public org.omg.CORBA.TypeCode _type() {
        throw new org.omg.CORBA.BAD_OPERATION();
    }
}
