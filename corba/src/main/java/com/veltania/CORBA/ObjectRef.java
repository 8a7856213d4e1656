package com.veltania.CORBA;

//
// A reference to an object of any type, as string_to_object and
// read_Object return it.
//
final class ObjectRef extends org.omg.CORBA.portable.ObjectImpl {
    ObjectRef(Delegate delegate) {
        _set_delegate(delegate);
    }

    /**
     * The only type ID known is the one carried in the IOR.
     */
    public String[] _ids() {
        return new String[] { ((Delegate)_get_delegate()).ior_.type_id };
    }
}
