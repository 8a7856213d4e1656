/*
 * A checked exception that the registries throw when a factory with the same id is already
 * present.
 */
package com.veltania.OCI;

public final class FactoryAlreadyExists extends org.omg.CORBA.UserException {
    public FactoryAlreadyExists() {
    }
}
