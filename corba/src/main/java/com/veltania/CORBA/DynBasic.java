/*
 * Dynamic value of a primitive or string type, held in one Any. The constructor marshals a zero
 * value and reads it in through read_stream. to_any and copy hand out fresh Anys of type_, and
 * write_stream replays the value onto a stream.
 */
package com.veltania.CORBA;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;

//
// A DynAny for a primitive kind or a string: its value is one Any of its
// type, the kind's zero value until one is inserted.
//
class DynBasic extends DynAny {
    org.omg.CORBA.Any value_ = new Any();

    DynBasic(org.omg.CORBA.TypeCode type) {
        super(type);
        // One 8-byte zero serves every kind except string, because read_value copies only as many
        // bytes as the kind needs, such as 2 for short or 1 for boolean. A string needs an empty
        // string written instead.
        OutputStream zero = new OutputStream(8);
        if (origType_.kind_ == TCKind.tk_string) {
            zero.write_string("");
        } else {
            zero.write_longlong(0);
        }
        read_stream(zero.create_input_stream());
    }

    public void assign(org.omg.CORBA.DynAny dyn_any) { throw new NO_IMPLEMENT(); }

    public void from_any(org.omg.CORBA.Any any) { throw new NO_IMPLEMENT(); }

    public org.omg.CORBA.Any to_any() {
        org.omg.CORBA.Any any = orb_.create_any();
        // The value is re-read by type_ into a new Any, so later changes to this DynAny don't
        // reach the result.
        any.read_value(value_.create_input_stream(), type_);
        return any;
    }

    public void destroy() {
    }

    public org.omg.CORBA.DynAny copy() {
        // The ORB must return this class or a subclass for type_ because of the cast, and the new
        // object's value is then replaced by a copy of this one.
        DynBasic result = (DynBasic)orb_._OB_createDynAny(type_);
        result.value_ = to_any();
        return result;
    }

    public org.omg.CORBA.DynAny current_component() { throw new NO_IMPLEMENT(); }

    public boolean next() { throw new NO_IMPLEMENT(); }

    public boolean seek(int index) { throw new NO_IMPLEMENT(); }

    public void rewind() { throw new NO_IMPLEMENT(); }

    org.omg.CORBA.Any current_any_value() {
        return value_;
    }

    void read_stream(org.omg.CORBA.portable.InputStream in) {
        value_.read_value(in, type_);
    }

    void write_stream(org.omg.CORBA.portable.OutputStream out) {
        value_.write_value(out);
    }
}
