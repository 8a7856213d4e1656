/*
 * Operations on one transport: id, tag and handle, close and shutdown, and Buffer receive and
 * send, each in a plain form, a detect form that returns a boolean, and a form with a timeout.
 */
package com.veltania.OCI;

public interface TransportOperations {
    int id();

    int tag();

    int handle();

    void close();

    void shutdown();

    void receive(Buffer buf, boolean block);

    boolean receive_detect(Buffer buf, boolean block);

    void receive_timeout(Buffer buf, int timeout);

    void send(Buffer buf, boolean block);

    boolean send_detect(Buffer buf, boolean block);

    void send_timeout(Buffer buf, int timeout);

    TransportInfo get_info();
}
