package com.veltania.CORBA;

//
// A DynAny for an enum: its value is the member's ordinal.
//
final class DynEnum extends DynBasic implements org.omg.CORBA.DynEnum {
    DynEnum(org.omg.CORBA.TypeCode type) {
        super(type);
    }

    public int value_as_ulong() {
        // The ordinal is read as the first ulong of the value's encoding.
        return value_.create_input_stream().read_ulong();
    }

    // An ordinal that names no member leaves the value unchanged.
    public void value_as_ulong(int value) {
        if (value >= 0 && value < origType_.memberNames_.length) {
            OutputStream out = new OutputStream(4);
            out.write_ulong(value);
            read_stream(out.create_input_stream());
        }
    }

    public String value_as_string() {
        return origType_.memberNames_[value_as_ulong()];
    }

    public void value_as_string(String value) {
        // An unknown name gives index -1, which the setter ignores, so the value stays as it was.
        value_as_ulong(java.util.Arrays.asList(origType_.memberNames_).indexOf(value));
    }
}
