/*
 * Adds nothing to the standard LocalObject beyond placing it in this package.
 */
package com.veltania.CORBA;

public class LocalObject extends org.omg.CORBA.LocalObject {
}
