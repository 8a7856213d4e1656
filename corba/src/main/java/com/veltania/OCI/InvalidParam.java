/*
 * A user exception that carries the rejected Param and a reason string; the reason also becomes
 * the exception's message through the superclass constructor.
 */
package com.veltania.OCI;

public final class InvalidParam extends org.omg.CORBA.UserException {
    public Param param;
    public String reason;

    public InvalidParam() {
    }

    public InvalidParam(Param param, String reason) {
        super(reason);
        this.param = param;
        this.reason = reason;
    }
}
