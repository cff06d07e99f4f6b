/*
 * Single callback that receives the Viewer to notify.
 */
package com.valtarex.kvm.render.listener;

import com.valtarex.kvm.client.Viewer;

public interface ChangeHandler
{
	public void notifyView(Viewer view);
}
