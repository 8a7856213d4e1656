/*
 * Stores each kind's data in plain fields, namely member names and types, union labels and
 * discriminator, content type and length, all filled by the ORB's factory methods. Accessors check
 * that the field their kind needs is set and throw BadKind otherwise, with has turning each check
 * into that exception. equal compares two TypeCodes field by field and recurses into member and
 * content types, while equivalent first strips the aliases from both sides.
 */
package com.veltania.CORBA;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

//
// A TypeCode as the ORB's create_*_tc and get_primitive_tc make it.
//
final class TypeCode extends org.omg.CORBA.TypeCode {
    TCKind kind_;
    String id_ = "";
    String name_ = "";
    String[] memberNames_;
    org.omg.CORBA.TypeCode[] memberTypes_;
    org.omg.CORBA.Any[] labels_;
    org.omg.CORBA.TypeCode discriminator_;
    org.omg.CORBA.TypeCode content_;
    int length_;

    TypeCode(TCKind kind) {
        kind_ = kind;
    }

    /**
     * Follows content_ through aliases until it reaches a non-alias, so an alias of an alias of a
     * struct returns the struct.
     */
    TypeCode _OB_getOrigType() {
        TypeCode tc = this;
        while (tc.kind_ == TCKind.tk_alias) {
            tc = (TypeCode)tc.content_;
        }
        return tc;
    }

    private boolean has(boolean ok) throws BadKind {
        if (!ok) {
            throw new BadKind();
        }
        return true;
    }

    private boolean is(TCKind... kinds) {
        for (TCKind k : kinds) {
            if (kind_ == k) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws BadKind when the kind has no members and Bounds outside 0 to count - 1; with three
     * members, index 3 throws Bounds.
     */
    private void checkIndex(int i) throws BadKind, Bounds {
        has(memberNames_ != null);
        if (i < 0 || i >= memberNames_.length) {
            throw new Bounds();
        }
    }

    /**
     * Id and name count only for kinds that have them. Members are compared pairwise, and types
     * and labels only when this TypeCode holds them. A BadKind or Bounds thrown by the other
     * TypeCode, for instance when it lacks a member this one has, yields false instead of
     * escaping.
     */
    public boolean equal(org.omg.CORBA.TypeCode tc) {
        try {
            if (tc.kind() != kind_) {
                return false;
            }
            if (is(TCKind.tk_objref, TCKind.tk_struct, TCKind.tk_union, TCKind.tk_enum, TCKind.tk_alias,
                   TCKind.tk_except) && (!id_.equals(tc.id()) || !name_.equals(tc.name()))) {
                return false;
            }
            if (memberNames_ != null) {
                if (memberNames_.length != tc.member_count()) {
                    return false;
                }
                for (int i = 0; i < memberNames_.length; i++) {
                    if (!memberNames_[i].equals(tc.member_name(i))
                        || memberTypes_ != null && !memberTypes_[i].equal(tc.member_type(i))
                        || labels_ != null && !labels_[i].equal(tc.member_label(i))) {
                        return false;
                    }
                }
            }
            if (discriminator_ != null && !discriminator_.equal(tc.discriminator_type())) {
                return false;
            }
            if (is(TCKind.tk_string, TCKind.tk_sequence, TCKind.tk_array) && length_ != tc.length()) {
                return false;
            }
            return content_ == null || content_.equal(tc.content_type());
        } catch (BadKind | Bounds ex) {
            return false;
        }
    }

    public boolean equivalent(org.omg.CORBA.TypeCode tc) {
        return _OB_getOrigType().equal(((TypeCode)tc)._OB_getOrigType());
    }

    /**
     * Returns this TypeCode as it is, with its names kept.
     */
    public org.omg.CORBA.TypeCode get_compact_typecode() {
        return this;
    }

    public TCKind kind() {
        return kind_;
    }

    public String id() throws BadKind {
        has(is(TCKind.tk_objref, TCKind.tk_struct, TCKind.tk_union, TCKind.tk_enum, TCKind.tk_alias, TCKind.tk_except));
        return id_;
    }

    public String name() throws BadKind {
        // Called only for its kind check, which id and name share.
        id();
        return name_;
    }

    public int member_count() throws BadKind {
        has(memberNames_ != null);
        return memberNames_.length;
    }

    public String member_name(int i) throws BadKind, Bounds {
        checkIndex(i);
        return memberNames_[i];
    }

    public org.omg.CORBA.TypeCode member_type(int i) throws BadKind, Bounds {
        checkIndex(i);
        // The index is checked first, so an enum, which has names but no types, throws BadKind
        // only after passing a valid index.
        has(memberTypes_ != null);
        return memberTypes_[i];
    }

    public org.omg.CORBA.Any member_label(int i) throws BadKind, Bounds {
        checkIndex(i);
        has(labels_ != null);
        return labels_[i];
    }

    public org.omg.CORBA.TypeCode discriminator_type() throws BadKind {
        has(discriminator_ != null);
        return discriminator_;
    }

    /**
     * The default member is the one labelled with octet 0; labels of long 1 and octet 0 give 1,
     * and when no such label exists the result is -1.
     */
    public int default_index() throws BadKind {
        has(labels_ != null);
        for (int i = 0; i < labels_.length; i++) {
            if (labels_[i].type().kind() == TCKind.tk_octet && labels_[i].extract_octet() == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For an array, this is the element count given to create_array_tc.
     */
    public int length() throws BadKind {
        has(is(TCKind.tk_string, TCKind.tk_sequence, TCKind.tk_array));
        return length_;
    }

    public org.omg.CORBA.TypeCode content_type() throws BadKind {
        has(content_ != null);
        return content_;
    }

    public short fixed_digits() throws BadKind {
        throw new BadKind();
    }

    public short fixed_scale() throws BadKind {
        throw new BadKind();
    }

    public short member_visibility(int i) throws BadKind {
        throw new BadKind();
    }

    public short type_modifier() throws BadKind {
        throw new BadKind();
    }

    public org.omg.CORBA.TypeCode concrete_base_type() throws BadKind {
        throw new BadKind();
    }
}
