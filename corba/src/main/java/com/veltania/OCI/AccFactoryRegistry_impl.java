/*
 * Keeps acceptor factories in registration order and finds them by linear search on id. All
 * methods share the object's lock, so the check-then-add in add_factory cannot race another add.
 */
package com.veltania.OCI;

import java.util.Vector;

public final class AccFactoryRegistry_impl extends com.veltania.CORBA.LocalObject implements AccFactoryRegistry {
    private Vector factories_ = new Vector();

    public synchronized void add_factory(AccFactory factory) throws FactoryAlreadyExists {
        try {
            // NoSuchFactory here means the id is free, so the factory is appended; a hit falls
            // through to FactoryAlreadyExists.
            get_factory(factory.id());
        } catch (NoSuchFactory ex) {
            factories_.addElement(factory);
            return;
        }
        throw new FactoryAlreadyExists();
    }

    public synchronized AccFactory get_factory(int id) throws NoSuchFactory {
        for (int i = 0; i < factories_.size(); i++) {
            AccFactory f = (AccFactory)factories_.elementAt(i);
            if (f.id() == id) {
                return f;
            }
        }
        throw new NoSuchFactory();
    }

    public synchronized AccFactory[] get_factories() {
        AccFactory[] result = new AccFactory[factories_.size()];
        // Returns a snapshot array, so later adds do not change it.
        factories_.copyInto(result);
        return result;
    }
}
