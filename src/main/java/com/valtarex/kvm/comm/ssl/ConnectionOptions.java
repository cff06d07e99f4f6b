package com.valtarex.kvm.comm.ssl;

/**
 * Options a connection hands to each frame it carries.
 */
public class ConnectionOptions
{
}
