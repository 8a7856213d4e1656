/*
 * Keeps named values in insertion order in a Vector that Request reads directly by index. add_item
 * wraps a new empty Any, while add_value keeps the Any it is given, so later writes to that Any
 * show through the list.
 */
package com.veltania.CORBA;

import java.util.Vector;

public final class NVList extends org.omg.CORBA.NVList {
    Vector items_ = new Vector();

    public int count() {
        return items_.size();
    }

    public org.omg.CORBA.NamedValue add(int flags) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.NamedValue add_item(String name, int flags) {
        return add_value(name, new Any(), flags);
    }

    public org.omg.CORBA.NamedValue add_value(String name, org.omg.CORBA.Any value, int flags) {
        NamedValue nv = new NamedValue(name, value, flags);
        items_.addElement(nv);
        return nv;
    }

    public org.omg.CORBA.NamedValue item(int index) throws org.omg.CORBA.Bounds {
        return (NamedValue)items_.elementAt(index);
    }

    public void remove(int index) throws org.omg.CORBA.Bounds {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
