package com.veltania.OB;

//
// Policy type 1330577410: only the connector factory of the profile tag
// value() may make connectors for a reference.
//
public interface ProtocolPolicy extends ProtocolPolicyOperations, org.omg.CORBA.Policy, org.omg.CORBA.portable.IDLEntity {
}
