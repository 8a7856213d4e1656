package com.veltania.OCI.BiDir;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

//
// IDL:ooc.com/OCI/BiDir/ConnectorInfo:1.0
//
public final class ConnectorInfoHolder
    implements Streamable
{
    /**
     * The value can only be set and read directly, since _read, _write and _type always throw.
     */
    public ConnectorInfo value;
	
    public ConnectorInfoHolder()
    {}
    
    public ConnectorInfoHolder(ConnectorInfo value)
    {
	this.value = value;
    }
	
    public void _read(InputStream in)
    {
	//
	// No CORBA.InputStream in Java optimized ORB
	//
	throw new MARSHAL();
    }
    
    public void _write(OutputStream out)
    {
	//
	// No CORBA.OutputStream in Java optimized ORB
	//
	throw new MARSHAL();
    }
    
    public TypeCode _type()
    {
	//
	// No TypeCode in Java optimized ORB
	//
	throw new BAD_OPERATION();
    }
}
