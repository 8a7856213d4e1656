/*
 * The GIOP request header: service contexts, request id, whether a reply is expected, three
 * reserved bytes, object key, operation name and requesting principal.
 */
package org.omg.GIOP;

public final class RequestHeader implements org.omg.CORBA.portable.IDLEntity {
    public org.omg.IOP.ServiceContext[] service_context;
    public int request_id;
    public boolean response_expected;
    public byte[] reserved;
    public byte[] object_key;
    public String operation;
    public org.omg.CORBA.Principal requesting_principal;

    public RequestHeader() {
    }
}
