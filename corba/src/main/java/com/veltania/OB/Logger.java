/*
 * Joins the logging operations to the CORBA object and IDL-entity types.
 */
package com.veltania.OB;

public interface Logger extends LoggerOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
}
