/*
 * An IDL-style enum of the four reply statuses, built like MsgType: each constant registers itself
 * in values_, and from_int maps a code back.
 */
package org.omg.GIOP;

public final class ReplyStatusType implements org.omg.CORBA.portable.IDLEntity {
    /**
     * Declared before the constants so the array exists when their constructors store into it.
     */
    private static ReplyStatusType[] values_ = new ReplyStatusType[4];
    private int value_;

    public final static int _NO_EXCEPTION = 0;
    public final static ReplyStatusType NO_EXCEPTION = new ReplyStatusType(_NO_EXCEPTION);
    public final static int _USER_EXCEPTION = 1;
    public final static ReplyStatusType USER_EXCEPTION = new ReplyStatusType(_USER_EXCEPTION);
    public final static int _SYSTEM_EXCEPTION = 2;
    public final static ReplyStatusType SYSTEM_EXCEPTION = new ReplyStatusType(_SYSTEM_EXCEPTION);
    public final static int _LOCATION_FORWARD = 3;
    public final static ReplyStatusType LOCATION_FORWARD = new ReplyStatusType(_LOCATION_FORWARD);

    protected ReplyStatusType(int value) {
        values_[value] = this;
        value_ = value;
    }

    public int value() {
        return value_;
    }

    /**
     * For example, 3 gives LOCATION_FORWARD, which GIOPTest sends to make the client forward a
     * request; 4 or -1 throws BAD_PARAM.
     */
    public static ReplyStatusType from_int(int value) {
        if (value < values_.length && value >= 0) {
            return values_[value];
        }
        throw new org.omg.CORBA.BAD_PARAM();
    }
}
