/*
 * Implements every SessionListener and property-change callback as a no-op, so subclasses override
 * only the events they need.
 */
package com.valtarex.kvm.render.listener;

import com.valtarex.kvm.client.Frame2;
import com.valtarex.kvm.client.SessionHandler;
import com.valtarex.kvm.client.Viewer;

import java.beans.PropertyChangeEvent;

public class SessionAdapter implements SessionListener
{
	/**
	 * Public static counter; no method of this class changes it.
	 */
	public static int instanceCount = 0;

	public void viewChanged(Viewer target) { }

	public void viewAttached(Viewer newView, Frame2 handler) { }

	public void viewSwapped(Viewer oldView, SessionHandler oldHandler, SessionHandler newHandler) { }

	public void viewDetached(Viewer oldView) { }

	public void propertyChange(PropertyChangeEvent event) { }
}
