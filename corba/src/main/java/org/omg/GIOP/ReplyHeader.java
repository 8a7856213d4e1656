/*
 * The GIOP reply header: service contexts, the id of the request being answered, and the reply
 * status. GIOPTest builds one by hand, copying the id from the request it read.
 */
package org.omg.GIOP;

public final class ReplyHeader implements org.omg.CORBA.portable.IDLEntity {
    public org.omg.IOP.ServiceContext[] service_context;
    public int request_id;
    public ReplyStatusType reply_status;

    public ReplyHeader() {
    }

    public ReplyHeader(org.omg.IOP.ServiceContext[] service_context, int request_id, ReplyStatusType reply_status) {
        this.service_context = service_context;
        this.request_id = request_id;
        this.reply_status = reply_status;
    }
}
