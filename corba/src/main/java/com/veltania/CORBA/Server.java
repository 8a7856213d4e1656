/*
 * Abstract base declaring four operations that each server kind implements.
 */
package com.veltania.CORBA;

abstract class Server {
    abstract void _destroy();
    abstract com.veltania.OCI.Acceptor acceptor();
    abstract boolean run();
    abstract void disable();
}
