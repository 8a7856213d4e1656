/*
 * The policy operations plus value(), the profile tag that the policy selects.
 */
package com.veltania.OB;

public interface ProtocolPolicyOperations extends org.omg.CORBA.PolicyOperations {
    int value();
}
