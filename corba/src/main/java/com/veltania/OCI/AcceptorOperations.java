/*
 * The operations of a listening endpoint: accept transports, connect to itself, and add or find
 * its own profiles in an IOR.
 */
package com.veltania.OCI;

public interface AcceptorOperations {
    int id();

    int tag();

    int handle();

    void close();

    void listen();

    Transport accept(boolean block);

    Transport connect_self();

    void add_profiles(ProfileInfo profileInfo, org.omg.IOP.IORHolder ior);

    ProfileInfo[] get_local_profiles(org.omg.IOP.IOR ior);

    AcceptorInfo get_info();
}
