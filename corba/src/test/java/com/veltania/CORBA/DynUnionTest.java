/*
 * Tests DynUnion on unions built at run time with create_union_tc: members chosen by discriminator
 * and by name, default members, boolean and enum discriminators, the component cursor, copy and
 * assign, and error cases. A fresh ORB is made before each test and destroyed after it. Labels are
 * built through an output stream, so each label Any carries the encoding of its discriminator
 * type.
 */
package com.veltania.CORBA;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.DynEnum;
import org.omg.CORBA.DynUnion;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.DynAnyPackage.Invalid;
import org.omg.CORBA.DynAnyPackage.InvalidValue;
import org.omg.CORBA.DynAnyPackage.TypeMismatch;
import org.omg.CORBA.ORBPackage.InconsistentTypeCode;

public class DynUnionTest {
    private org.omg.CORBA.ORB orb_;

    @Before
    public void init() {
        Properties props = new Properties();
        // Makes ORB.init return this package's ORB class.
        props.put("org.omg.CORBA.ORBClass", "com.veltania.CORBA.ORB");
        orb_ = org.omg.CORBA.ORB.init(new String[0], props);
    }

    @After
    public void destroy() {
        orb_.destroy();
    }

    // A label as an IDL helper inserts it: v written as an octet or a ulong and read back with the type.
    private Any label(TypeCode type, int v) {
        Any any = orb_.create_any();
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
        // Boolean and octet labels go on the stream as one octet; every other type, long and enum
        // included, as a ulong. label(color, 2) therefore reads back as the third enumerator,
        // BLUE.
        if (type.kind() == TCKind.tk_boolean || type.kind() == TCKind.tk_octet) {
            out.write_octet((byte)v);
        } else {
            out.write_ulong(v);
        }
        // Reading the value back with the type makes the Any typed as the discriminator, not as
        // octet or ulong.
        any.read_value(out.create_input_stream(), type);
        return any;
    }

    /**
     * A member of a primitive type with no type definition, hence the null last argument.
     */
    private UnionMember m(String name, Any label, TCKind kind) {
        return new UnionMember(name, label, orb_.get_primitive_tc(kind), null);
    }

    private DynUnion union(TypeCode disc, UnionMember... members) throws Exception {
        // Every union shares one repository id and name; only discriminator and members differ.
        return orb_.create_dyn_union(orb_.create_union_tc("IDL:U:1.0", "U", disc, members));
    }

    // union U switch (long) { case 1: long a; case 2: string b; case 3: double c; [default: short d;] }
    private DynUnion longUnion(boolean withDefault) throws Exception {
        TypeCode l = orb_.get_primitive_tc(TCKind.tk_long);
        // An octet label of 0 is how CORBA union TypeCodes mark the default member, so d is the
        // default.
        UnionMember[] ms = { m("a", label(l, 1), TCKind.tk_long), m("b", label(l, 2), TCKind.tk_string),
                             m("c", label(l, 3), TCKind.tk_double),
                             m("d", label(orb_.get_primitive_tc(TCKind.tk_octet), 0), TCKind.tk_short) };
        // Copying 3 of the 4 members drops the default d; copying all 4 keeps it.
        return union(l, java.util.Arrays.copyOf(ms, withDefault ? 4 : 3));
    }

    @Test
    public void longDiscriminatorSelectsMemberAndRoundTrips() throws Exception {
        DynUnion du = longUnion(false);
        // Discriminator 2 matches b's label, so b becomes the active string member.
        du.discriminator().insert_long(2);
        du.member().insert_string("two");
        assertEquals("b", du.member_name());
        assertEquals(TCKind.tk_string, du.member_kind());
        // Choosing a member by name sets the discriminator to its label, 3 for c.
        du.member_name("c");
        assertEquals(3, du.discriminator().get_long());
        assertEquals(TCKind.tk_double, du.member_kind());
        du.member().insert_double(2.5);

        // The union goes into an Any, is switched to a, then restored from the Any, which must
        // bring back discriminator 3 and the value 2.5.
        Any any = du.to_any();
        du.member_name("a");
        du.from_any(any);
        // A second DynUnion made from the Any's type shows the Any carries the whole union.
        DynUnion other = orb_.create_dyn_union(any.type());
        other.from_any(any);
        for (DynUnion d : new DynUnion[] { du, other }) {
            assertEquals(3, d.discriminator().get_long());
            assertEquals(2.5, d.member().get_double(), 0);
        }
    }

    @Test
    public void defaultMemberIsSelectedByDefaultAndByUnknownValue() throws Exception {
        DynUnion du = longUnion(true);
        // Choosing the default picks d, the member with the octet 0 label.
        du.set_as_default(true);
        assertTrue(du.set_as_default());
        assertEquals("d", du.member_name());
        // Choosing an explicit member clears the default flag.
        du.member_name("a");
        assertFalse(du.set_as_default());

        // 42 matches no label, so the default d is active and the flag is true again.
        du.discriminator().insert_long(42);
        du.member().insert_short((short)7);
        assertTrue(du.set_as_default());
        DynUnion other = longUnion(true);
        // Going through an Any keeps the unlabelled discriminator 42 and d's value 7.
        other.from_any(du.to_any());
        assertEquals(42, other.discriminator().get_long());
        assertEquals(7, other.member().get_short());
    }

    @Test
    public void booleanAndEnumDiscriminators() throws Exception {
        TypeCode b = orb_.get_primitive_tc(TCKind.tk_boolean);
        // Boolean labels written as octets 1 and 0 read back as true and false, selecting t and f.
        DynUnion bu = union(b, m("t", label(b, 1), TCKind.tk_long), m("f", label(b, 0), TCKind.tk_string));
        bu.discriminator().insert_boolean(true);
        assertEquals("t", bu.member_name());
        bu.member_name("f");
        assertFalse(bu.discriminator().get_boolean());
        assertEquals(TCKind.tk_string, bu.member_kind());

        // The enumerators have ordinals 0, 1 and 2, so the labels select r for RED and g for BLUE.
        TypeCode color = orb_.create_enum_tc("IDL:Color:1.0", "Color", new String[] { "RED", "GREEN", "BLUE" });
        DynUnion eu = union(color, m("r", label(color, 0), TCKind.tk_long), m("g", label(color, 2), TCKind.tk_string));
        ((DynEnum)eu.discriminator()).value_as_string("BLUE");
        assertEquals("g", eu.member_name());
        eu.member_name("r");
        assertEquals("RED", ((DynEnum)eu.discriminator()).value_as_string());
        assertEquals(TCKind.tk_long, eu.member_kind());
        // With a default member added, set_as_default must pick a discriminator no label uses, and
        // GREEN, ordinal 1, is the only one left.
        eu = union(color, m("r", label(color, 0), TCKind.tk_long), m("g", label(color, 2), TCKind.tk_string),
                   m("d", label(orb_.get_primitive_tc(TCKind.tk_octet), 0), TCKind.tk_short));
        eu.set_as_default(true);
        assertEquals("GREEN", ((DynEnum)eu.discriminator()).value_as_string());
        assertEquals("d", eu.member_name());
    }

    @Test
    public void copyAssignAndCursor() throws Exception {
        DynUnion du = longUnion(false);
        // The cursor starts on component 0, the discriminator, whose first value is 0.
        assertEquals(0, du.current_component().get_long());
        // Inserting 2 at the cursor sets the discriminator and so selects the string member b.
        du.insert_long(2);
        // Component 1 is the member, which starts as an empty string.
        assertTrue(du.next());
        assertEquals("", du.get_string());
        du.insert_string("x");
        assertEquals("x", du.current_component().get_string());
        // A union has only two components, so moving past the member fails.
        assertFalse(du.next());
        du.rewind();
        assertEquals(2, du.get_long());
        // Index 2 is out of range; index 1 lands on the member again.
        assertFalse(du.seek(2));
        assertTrue(du.seek(1));
        assertEquals("x", du.get_string());

        // Both are taken before the member changes, so both must still hold x afterwards, showing
        // neither shares the original's member.
        DynUnion copy = (DynUnion)du.copy();
        DynUnion target = longUnion(false);
        target.assign(du);
        du.member().insert_string("changed");
        for (DynUnion d : new DynUnion[] { copy, target }) {
            assertEquals(2, d.discriminator().get_long());
            assertEquals("x", d.member().get_string());
        }
    }

    @Test
    public void errors() throws Exception {
        DynUnion du = longUnion(false);
        try {
            // An Any holding a plain long, not the union type, is rejected.
            du.from_any(label(orb_.get_primitive_tc(TCKind.tk_long), 1));
            fail();
        } catch (Invalid ex) {
        }
        try {
            // Assigning from a DynAny of another type, here the discriminator, is rejected.
            du.assign(du.discriminator());
            fail();
        } catch (Invalid ex) {
        }
        // 9 matches no label and this union has no default, so no member is active.
        du.discriminator().insert_long(9);
        assertNull(du.member());
        assertEquals(TCKind.tk_null, du.member_kind());
        try {
            du.to_any();
            fail();
        } catch (Invalid ex) {
        }
        // With no active member, insert_string on the union raises InvalidValue and get_string
        // raises TypeMismatch.
        try {
            du.insert_string("x");
            fail();
        } catch (InvalidValue ex) {
        }
        try {
            du.get_string();
            fail();
        } catch (TypeMismatch ex) {
        }
        try {
            // A TypeCode that is not a union cannot make a DynUnion.
            orb_.create_dyn_union(orb_.get_primitive_tc(TCKind.tk_long));
            fail();
        } catch (InconsistentTypeCode ex) {
        }
    }
}
