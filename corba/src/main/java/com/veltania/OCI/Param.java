/*
 * A name paired with an Any value; arrays of these are passed as parameter lists, as GIOPTest does
 * with a "port" entry when it creates an acceptor.
 */
package com.veltania.OCI;

public final class Param implements org.omg.CORBA.portable.IDLEntity {
    public String name;
    public org.omg.CORBA.Any value;

    public Param() {
    }

    public Param(String name, org.omg.CORBA.Any value) {
        this.name = name;
        this.value = value;
    }
}
