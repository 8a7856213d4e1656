/*
 * Adds acceptor factories and looks them up by id, one at a time or all at once.
 */
package com.veltania.OCI;

public interface AccFactoryRegistryOperations {
    void add_factory(AccFactory factory) throws FactoryAlreadyExists;

    AccFactory get_factory(int id) throws NoSuchFactory;

    AccFactory[] get_factories();
}
