package com.veltania.OCI.BiDir;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

//
// IDL:ooc.com/OCI/BiDir/ConFactoryInfo:1.0
//
final public class ConFactoryInfoHelper
{
    /**
     * Only id and narrow do real work here; the Any, TypeCode and stream operations always throw.
     */
    public static void insert(Any any, ConFactoryInfo val)
    {
	//
	// No Any in Java optimized ORB
	//
	throw new MARSHAL();
    }
    
    public static ConFactoryInfo extract(Any any)
    {
	//
	// No Any in Java optimized ORB
	//
	throw new MARSHAL();
    }
    
    public static TypeCode type()
    {
	//
	// No TypeCode in Java optimized ORB
	//
	throw new BAD_OPERATION();
    }
    
    public static String id()
    {
	return "IDL:ooc.com/OCI/BiDir/ConFactoryInfo:1.0";
    }
    
    public static ConFactoryInfo read(InputStream in)
    {
	//
	// No CORBA.InputStream in Java optimized ORB
	//
	throw new MARSHAL();
    }
    
    public static void write(OutputStream out, ConFactoryInfo val)
    {
	//
	// No CORBA.OutputStream in Java optimized ORB
	//
	throw new MARSHAL();
    }
    
    /**
     * Narrowing is a plain Java cast with no remote check. Null narrows to null, and any object
     * not implementing ConFactoryInfo raises BAD_PARAM.
     */
    public static ConFactoryInfo narrow(org.omg.CORBA.Object obj)
    {
	if(obj != null)
	{
	    try
	    {
		return (ConFactoryInfo)obj;
	    }
	    catch(ClassCastException ex)
	    {}
	    
	    throw new BAD_PARAM();
	}
	else
	{
	    return null;
	}
    }
}
