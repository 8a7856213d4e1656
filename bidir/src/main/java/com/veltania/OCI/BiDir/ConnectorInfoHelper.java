package com.veltania.OCI.BiDir;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

//
// IDL:ooc.com/OCI/BiDir/ConnectorInfo:1.0
//
final public class ConnectorInfoHelper
{
    /**
     * Only id and narrow do real work here; the Any, TypeCode and stream operations always throw.
     */
    public static void insert(Any any, ConnectorInfo val)
    {
	//
	// No Any in Java optimized ORB
	//
	throw new MARSHAL();
    }
    
    public static ConnectorInfo extract(Any any)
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
	return "IDL:ooc.com/OCI/BiDir/ConnectorInfo:1.0";
    }
    
    public static ConnectorInfo read(InputStream in)
    {
	//
	// No CORBA.InputStream in Java optimized ORB
	//
	throw new MARSHAL();
    }
    
    public static void write(OutputStream out, ConnectorInfo val)
    {
	//
	// No CORBA.OutputStream in Java optimized ORB
	//
	throw new MARSHAL();
    }
    
    /**
     * Narrowing is a plain Java cast. Null gives null, and an object not implementing
     * ConnectorInfo raises BAD_PARAM.
     */
    public static ConnectorInfo narrow(org.omg.CORBA.Object obj)
    {
	if(obj != null)
	{
	    try
	    {
		return (ConnectorInfo)obj;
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
