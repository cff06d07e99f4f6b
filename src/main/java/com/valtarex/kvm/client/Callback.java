/*
 * Single hook that receives each Update passed to handle.
 */
package com.valtarex.kvm.client;

import com.valtarex.kvm.client.event.Update;

public interface Callback
{
	public void handle(Update u);
}
