/*
 * Holds a fixed id and tag plus a wrapped generic acceptor-factory info. describe() puts a
 * BiDirIOP header line above the wrapped info's own description, so the delegate must be non-null.
 */
package com.veltania.OCI.BiDir;

public class AccFactoryInfo_impl extends com.veltania.CORBA.LocalObject implements AccFactoryInfo {
    public int id() {
        return id_;
    }

    public int tag() {
        return tag_;
    }

    public String describe() {
        return "BiDirIOP Acceptor Factory" +
            '\n' +
            delegate_.describe();
    }

    AccFactoryInfo_impl(int id, int tag, com.veltania.OCI.AccFactoryInfo delegate) {
        id_ = id;
        tag_ = tag;
        delegate_ = delegate;
    }

    private int id_;
    private int tag_;
    private com.veltania.OCI.AccFactoryInfo delegate_;
}
