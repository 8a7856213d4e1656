/*
 * An IDL-style enum of the eight GIOP message kinds: each constant is an int code plus a singleton
 * built from that code, and from_int maps a code back to its singleton.
 */
package org.omg.GIOP;

public final class MsgType implements org.omg.CORBA.portable.IDLEntity {
    /**
     * Must be declared before the constants below: static initializers run in textual order, and
     * each constant's constructor stores into this array.
     */
    private static MsgType[] values_ = new MsgType[8];
    private int value_;

    public final static int _Request = 0;
    public final static MsgType Request = new MsgType(_Request);
    public final static int _Reply = 1;
    public final static MsgType Reply = new MsgType(_Reply);
    public final static int _CancelRequest = 2;
    public final static MsgType CancelRequest = new MsgType(_CancelRequest);
    public final static int _LocateRequest = 3;
    public final static MsgType LocateRequest = new MsgType(_LocateRequest);
    public final static int _LocateReply = 4;
    public final static MsgType LocateReply = new MsgType(_LocateReply);
    public final static int _CloseConnection = 5;
    public final static MsgType CloseConnection = new MsgType(_CloseConnection);
    public final static int _MessageError = 6;
    public final static MsgType MessageError = new MsgType(_MessageError);
    public final static int _Fragment = 7;
    public final static MsgType Fragment = new MsgType(_Fragment);

    /**
     * Registers the new instance under its code; a code of 8 or more would throw
     * ArrayIndexOutOfBoundsException during class initialization.
     */
    protected MsgType(int value) {
        values_[value] = this;
        value_ = value;
    }

    public int value() {
        return value_;
    }

    public static MsgType from_int(int value) {
        // Codes 0 to 7 return their singleton, for example 5 gives CloseConnection; a negative
        // code or one of 8 or more throws BAD_PARAM.
        if (value < values_.length && value >= 0) {
            return values_[value];
        }
        throw new org.omg.CORBA.BAD_PARAM();
    }
}
