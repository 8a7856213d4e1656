/*
 * A mutable box for one ReplyStatusType, null until a value is set.
 */
package org.omg.GIOP;

public final class ReplyStatusTypeHolder {
    public ReplyStatusType value;

    public ReplyStatusTypeHolder() {
    }
}
