/*
 * Adds connector factories and looks them up by id, one at a time or all at once.
 */
package com.veltania.OCI;

public interface ConFactoryRegistryOperations {
    void add_factory(ConFactory factory) throws FactoryAlreadyExists;

    ConFactory get_factory(int id) throws NoSuchFactory;

    ConFactory[] get_factories();
}
