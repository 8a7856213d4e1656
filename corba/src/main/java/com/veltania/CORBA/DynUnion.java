/*
 * Gives dynamic access to a union value as two components: the discriminator at slot 0 and the
 * selected member at slot 1. The constructor reduces each member's label to an int, records each
 * member's type from the union TypeCode and creates the discriminator slot, leaving the member
 * slot empty. Whenever the discriminator may have changed, checkDiscriminatorAndSetMember maps its
 * value to a member index, falling back to the default member, and replaces slot 1 with a new
 * DynAny of that member's type only when the index changes. Streaming, copying and navigation all
 * walk the two slots in order, discriminator first.
 */
package com.veltania.CORBA;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

final class DynUnion extends DynAny implements org.omg.CORBA.DynUnion {
    // ----------------------------------------------------------------------
    // Private and protected members
    // ----------------------------------------------------------------------

    org.omg.CORBA.DynAny[] components_;
    /**
     * Cursor into components_: 0 is the discriminator, 1 the member, and 2 or more is past the
     * end.
     */
    int index_;

    /**
     * Index of the default member as reported by the union TypeCode, or -1 when it has none.
     */
    private int defaultIndex_ = -1;
    /**
     * Member index chosen at the last check; -1 means nothing checked yet, or no label matched and
     * there is no default.
     */
    private int currentDiscrIndex_ = -1;
    /**
     * Labels as ints, parallel to memberTypes_; the default member's entry is overwritten with a
     * discriminator value that no other label uses.
     */
    private int[] memberLabels_;
    private org.omg.CORBA.TypeCode[] memberTypes_;

    // ----------------------------------------------------------------------
    // Package protected and protected methods 
    // ----------------------------------------------------------------------

    DynUnion(org.omg.CORBA.TypeCode type) {
        super(type);

	int length;
	org.omg.CORBA.TypeCode discrType;

	try {
	    length = origType_.member_count();
	    memberLabels_ = new int[length];
	    memberTypes_ = new org.omg.CORBA.TypeCode[length];

            //
            // Extract member labels.
            //
            for (int i = 0; i < length; i++) {
                org.omg.CORBA.Any a = origType_.member_label(i);
                // Reducing every label to an int lets discriminator matching be a plain integer
                // comparison for all supported kinds.
                memberLabels_[i] = computeAny(a);
                memberTypes_[i] = origType_.member_type(i);
            }
 
            discrType = origType_.discriminator_type();
            defaultIndex_ = origType_.default_index();
            // Gives the default member a concrete discriminator value, so that selecting it writes
            // a value that no explicit label claims.
            if(defaultIndex_ != -1 )
                memberLabels_[defaultIndex_] = computeDefaultValue(discrType);
            
 	    //
	    // Build discriminator and member slots.
	    //
	    components_ = new org.omg.CORBA.DynAny[2];
	    components_[0] = orb_._OB_createDynAny(discrType);
	    // The member slot is filled only once the discriminator is checked, for example by next,
	    // member or read_stream.
	    components_[1] = null;
	} catch (BadKind ex) {
	} catch (Bounds ex) {
	}
    }

    // ----------------------------------------------------------------------
    // Implementation of the org.omg.CORBA.DynAny interface
    // ----------------------------------------------------------------------

    //
    //	void		assign(DynAny)
    //

    public synchronized void assign(org.omg.CORBA.DynAny dyn_any)
	throws org.omg.CORBA.DynAnyPackage.Invalid {
	if (!(dyn_any instanceof DynUnion)) {
	    throw new org.omg.CORBA.DynAnyPackage.Invalid();
	}
	
	if (!dyn_any.type().equal(type_)) {
	    throw new org.omg.CORBA.DynAnyPackage.Invalid();
	}

	DynUnion du = (DynUnion) dyn_any;

	org.omg.CORBA.DynAny da = du.components_[0];
	if (da == null) {
	    throw new org.omg.CORBA.DynAnyPackage.Invalid();
	}
	
	// The discriminator is copied first so that the check can build a member slot of the right
	// type before the source member is copied over it.
	components_[0] = da.copy();

	checkDiscriminatorAndSetMember();
	
	da = du.components_[1];
	if (da == null) {
	    components_[1] = null;
	} else {
	    components_[1] = da.copy();
	}
    }

    //
    //	void		from_any(Any)
    //

    public synchronized void from_any(org.omg.CORBA.Any any)
	throws org.omg.CORBA.DynAnyPackage.Invalid {
	if (!any.type().equal(type_)) {
	    throw new org.omg.CORBA.DynAnyPackage.Invalid();
	}

	// The type check means the stream holds a discriminator followed by the member it selects, the
	// layout read_stream expects.
	read_stream(any.create_input_stream());
    }

    //
    //	Any		to_any()
    //	

    public synchronized org.omg.CORBA.Any to_any()
	throws org.omg.CORBA.DynAnyPackage.Invalid {
	org.omg.CORBA.Any any = orb_.create_any();
	org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
	// Both slots are marshalled into a fresh buffer and read back as one value of this union's
	// type; write_stream throws Invalid if the member slot is still empty.
	write_stream(out);

	any.read_value(out.create_input_stream(), type_);

	return any;
    }

    //
    //	void		destroy()
    //

    public synchronized void destroy() {
	for (int i = 0; i < components_.length; i++) {
	    if (components_[i] != null) {
		components_[i].destroy();
	    }
	}
    }

    //
    //	DynAny		copy()
    //

    public synchronized org.omg.CORBA.DynAny copy() {
	DynUnion result;
	
	// The new instance builds its own label tables and discriminator slot from the TypeCode.
	result = new DynUnion(type_);
	// Carrying the selection over keeps a later check on the copy from discarding the copied
	// member as a selection change.
	result.currentDiscrIndex_ = currentDiscrIndex_;

	for (int i = 0; i < components_.length; i++) {
	    if (components_[i] == null) {
		result.components_[i] = null;
	    } else {
		result.components_[i] = components_[i].copy();
	    }
	}

	return result;
    }


    public synchronized org.omg.CORBA.DynAny current_component() {
	if (index_ >= components_.length) {
	    return null;
	}
	return components_[index_];
    }

    //
    //	boolean 	next()
    //

    public synchronized boolean next() {
	index_++;
	if (index_ < components_.length) {
	    // Moving onto the member slot first rebuilds it for the discriminator's current value, so
	    // a change made through slot 0 takes effect here.
	    if (index_ == 1) {
		checkDiscriminatorAndSetMember();
	    }
	    
	    return true;
	} else {
	    return false;
	}
    }

    //
    //	boolean 	seek(int)
    //

    public synchronized boolean seek(int index) {
	if (index < 0 || index >= components_.length) {
	    return false;
	} else {
	    index_ = index;
	    return true;
	}
    }

    //
    //	void 		rewind()
    //

    public synchronized void rewind() {
	index_ = 0;
    }

    public synchronized boolean set_as_default() {
	// True only when a default exists and the selection from the last check is that member; the
	// discriminator is not re-read here.
	if (defaultIndex_ == -1 || currentDiscrIndex_ != defaultIndex_) {
	    return false;
	} else {
	    return true;
	}
    }

    public synchronized void set_as_default(boolean val) {
	if (!val) {
	    return;
	}

        if(defaultIndex_ == -1)
            return;

	// Writes the unused value computed in the constructor into the discriminator, rebuilds the
	// member slot and leaves the cursor on it.
	setDynAny(components_[0], memberLabels_[defaultIndex_]);
        checkDiscriminatorAndSetMember();
        index_ = 1;
    }


    public synchronized org.omg.CORBA.DynAny discriminator() {
	return components_[0];
    }

    public synchronized org.omg.CORBA.TCKind discriminator_kind() {
	return components_[0].type().kind();
    }

    public synchronized org.omg.CORBA.DynAny member() {
	checkDiscriminatorAndSetMember();
	return components_[1];
    }

    public synchronized java.lang.String member_name() {

	checkDiscriminatorAndSetMember();
        String name = null;
        // No member is selected, so the empty string is returned rather than a name.
        if(currentDiscrIndex_ == -1)
            return "";
                
	try {
	    name = origType_.member_name(currentDiscrIndex_);
	} catch (org.omg.CORBA.TypeCodePackage.BadKind ex) {
	} catch (org.omg.CORBA.TypeCodePackage.Bounds ex) {
	}
        
	return name;
    }

    public synchronized void member_name(java.lang.String value) {

	try {
	    for (int i = 0; i < memberLabels_.length; i++) {
		if (value.equals(origType_.member_name(i))) {
		    // Selects the first member whose name matches by writing its label into the
		    // discriminator; an unknown name changes nothing.
		    setDynAny(components_[0], memberLabels_[i]);
                    checkDiscriminatorAndSetMember();
                    index_ = 1;
		    return;
		}
	    }
	} catch (org.omg.CORBA.TypeCodePackage.BadKind ex) {
	} catch (org.omg.CORBA.TypeCodePackage.Bounds ex) {
	}
    }

    public synchronized org.omg.CORBA.TCKind member_kind() {
	checkDiscriminatorAndSetMember();
	if (components_[1] != null) {
	    return components_[1].type().kind();
	} else {
	    // With no member selected, tk_null is reported instead of a kind.
	    return org.omg.CORBA.TCKind.tk_null;
	}
    }


    // ----------------------------------------------------------------------
    // Package protected and protected methods 
    // ----------------------------------------------------------------------

    synchronized org.omg.CORBA.Any current_any() {
	if (index_ < components_.length && components_[index_] != null) {
	    // Delegates to the component under the cursor; past the end or on an empty member slot
	    // there is nothing to return.
	    return ((DynAny) components_[index_]).current_any_value();
	} else {
	    return null;
	}
    }

    org.omg.CORBA.Any current_any_value() {
	return null;
    }

    synchronized void read_stream(org.omg.CORBA.portable.InputStream in)
	throws org.omg.CORBA.DynAnyPackage.Invalid {
	if (components_[0] == null) {
	    throw new org.omg.CORBA.DynAnyPackage.Invalid();
	}

	((DynAny) components_[0]).read_stream(in);

	// Reading follows wire order: discriminator first, then the member whose type it selects.
	checkDiscriminatorAndSetMember();

	if (components_[1] == null) {
	    throw new org.omg.CORBA.DynAnyPackage.Invalid();
	}

	((DynAny) components_[1]).read_stream(in);

    }

    synchronized void write_stream(org.omg.CORBA.portable.OutputStream out)
	throws org.omg.CORBA.DynAnyPackage.Invalid {
	for (int i = 0; i < components_.length; i++) {
	    if (components_[i] == null) {
		throw new org.omg.CORBA.DynAnyPackage.Invalid();
	    }
	    
	    ((DynAny) components_[i]).write_stream(out);
	}
    }

    //
    // Select the member matching the current discriminator value and
    // create a fresh member slot if the selection changed.
    //
    void checkDiscriminatorAndSetMember() {

        // Starting at the default index makes an unmatched value select the default member, or
        // none when defaultIndex_ is -1. Example: labels {1, 2} with no default and discriminator
        // 2 give index 1; discriminator 7 gives -1.
        int discrIndex = defaultIndex_;
        try {
            org.omg.CORBA.Any any = components_[0].to_any();
            if(any != null) {
                int val = computeAny(any);         
                for(int i = 0; i < memberLabels_.length; i++) {
                    if(memberLabels_[i] == val) {
                        discrIndex = i;
                        break;
                    }
                }
            }
            
            // An unchanged selection keeps the existing member and its contents; only a change
            // discards them.
            if(discrIndex == currentDiscrIndex_)
                return;

            currentDiscrIndex_ = discrIndex;
            if(discrIndex != -1)
                components_[1] = orb_._OB_createDynAny(memberTypes_[currentDiscrIndex_]);
            else
                components_[1] = null;
    
	} catch (org.omg.CORBA.DynAnyPackage.Invalid ex) {
	}
    }

    void setDynAny(org.omg.CORBA.DynAny da, int val) {			  

	try {
	    org.omg.CORBA.TypeCode type = 
		((TypeCode) da.type())._OB_getOrigType();
	    
	    // Switches on the discriminator's underlying kind after _OB_getOrigType; for boolean, any
	    // value other than 1 inserts false.
	    switch (type.kind().value()) {
	    case TCKind._tk_short:
		da.insert_short((short) val);
		break;
	    case TCKind._tk_long:
		da.insert_long(val);
		break;	
	    case TCKind._tk_ushort:
		da.insert_ushort((short) val);
		break;
	    case TCKind._tk_ulong:
		da.insert_ulong(val);
		break;	    
	    case TCKind._tk_boolean:
		da.insert_boolean(val == 1);
		break;
	    case TCKind._tk_char:
		da.insert_char((char) val);
		break;
	    case TCKind._tk_octet:
		da.insert_octet((byte) val);
		break;
	    case TCKind._tk_enum:
		((org.omg.CORBA.DynEnum) da).value_as_ulong(val);
		break;
	    default:
		throw new RuntimeException("Invalid type kind");
	    }
	} catch (org.omg.CORBA.DynAnyPackage.InvalidValue ex) {
	    //
	    // Can be ignored.
	    //
	} 
    }


    int computeAny(org.omg.CORBA.Any any) 
    { 

	int value = 0;

	TypeCode type = (TypeCode) any.type();
	org.omg.CORBA.TCKind ckind = type._OB_getOrigType().kind();

	switch (ckind.value()) {
	case TCKind._tk_short:
	    value = any.extract_short();
	    break;
	case TCKind._tk_long:
	    value = any.extract_long();
	    break;	
	case TCKind._tk_ushort:
	    // The mask keeps unsigned shorts non-negative: a stored 0xFFFF becomes 65535, not -1.
	    value = any.extract_ushort() & 0xFFFF;
	    break;
	case TCKind._tk_ulong:
	    value = any.extract_ulong();
	    break;	    
	case TCKind._tk_boolean:
	    value = any.extract_boolean() ? 1 : 0;
	    break;
	case TCKind._tk_char:
	    value = any.extract_char();
	    break;
	case TCKind._tk_octet:
	    value = any.extract_octet();
	    break;
	case TCKind._tk_enum:
	    // An enum value is read from the Any's stream as its ulong ordinal.
	    value = any.create_input_stream().read_ulong();
	    break;
	default:
	    throw new RuntimeException("Invalid type kind");
	}
	
	return value;
    }

    //
    // Find the highest discriminator value not used by any member label.
    //
    int computeDefaultValue(org.omg.CORBA.TypeCode type) 
    { 
	int value = 0;
        int min_value;
        int max_value;

	TypeCode ttype = (TypeCode) type;
	org.omg.CORBA.TCKind ckind = ttype._OB_getOrigType().kind();

	switch (ckind.value()) {
        case TCKind._tk_short:
            min_value = Short.MIN_VALUE;
            max_value = Short.MAX_VALUE;
	    break;
	case TCKind._tk_long:
            min_value = Integer.MIN_VALUE;
            max_value = Integer.MAX_VALUE;
	    break;	
	case TCKind._tk_ushort:
            min_value = 0;
            max_value = 0xFFFF;
	    break;
	case TCKind._tk_ulong:
            min_value = 0;
            max_value = Integer.MAX_VALUE;
	    break;	    
	case TCKind._tk_boolean:
            min_value = 0;
            max_value = 1;
	    break;
	case TCKind._tk_char:
            min_value = 0;
            max_value = 0xFF;
	    break;
	case TCKind._tk_octet:
            min_value = Byte.MIN_VALUE;
            max_value = Byte.MAX_VALUE;
	    break;
	case TCKind._tk_enum:
            min_value = 0;
            // Enum discriminators range over the ordinals 0 to member count minus 1.
            max_value = ttype._OB_getOrigType().memberNames_.length - 1;
	    break;
	default:
	    throw new RuntimeException("Invalid type kind");
	}

        // Scans downward from the top of the range and returns the first value no label uses; for
        // boolean with a member labelled 1, 1 is taken and 0 is returned. If every value is used,
        // the result stays 0.
        for(int i = max_value; i >= min_value; i--) {
            boolean unused = true;
            for(int j = 0; unused && j < memberLabels_.length; j++) {
                if(memberLabels_[j] == i) unused = false;
            }
            if(unused) {
                value = i;
                break;
            }
        }
	return value;
    }
}
