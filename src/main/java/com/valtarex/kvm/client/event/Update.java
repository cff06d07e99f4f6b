package com.valtarex.kvm.client.event;

/**
 * An update handed to a Callback.
 */
public class Update
{
}
