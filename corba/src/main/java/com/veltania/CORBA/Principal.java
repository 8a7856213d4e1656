/*
 * Holds a principal's name as raw bytes, an empty array until set.
 */
package com.veltania.CORBA;

public class Principal extends org.omg.CORBA.Principal {
    private byte[] name_ = new byte[0];

    public byte[] name() {
        return name_;
    }

    public void name(byte[] value) {
        name_ = value;
    }
}
