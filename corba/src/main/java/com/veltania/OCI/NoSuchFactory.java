/*
 * A user exception with no fields and only a no-argument constructor.
 */
package com.veltania.OCI;

public final class NoSuchFactory extends org.omg.CORBA.UserException {
    public NoSuchFactory() {
    }
}
