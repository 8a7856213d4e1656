/*
 * Keeps connector factories in registration order and finds them by linear search on id. All
 * methods share the object's lock, so the check-then-add in add_factory cannot race another add.
 */
package com.veltania.OCI;

import java.util.Vector;

public final class ConFactoryRegistry_impl extends com.veltania.CORBA.LocalObject implements ConFactoryRegistry {
    private Vector factories_ = new Vector();

    public synchronized void add_factory(ConFactory factory) throws FactoryAlreadyExists {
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

    public synchronized ConFactory get_factory(int id) throws NoSuchFactory {
        for (int i = 0; i < factories_.size(); i++) {
            ConFactory f = (ConFactory)factories_.elementAt(i);
            if (f.id() == id) {
                return f;
            }
        }
        throw new NoSuchFactory();
    }

    public synchronized ConFactory[] get_factories() {
        ConFactory[] result = new ConFactory[factories_.size()];
        // Returns a snapshot array, so later adds do not change it.
        factories_.copyInto(result);
        return result;
    }
}
