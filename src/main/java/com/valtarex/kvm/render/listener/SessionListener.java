/*
 * Listener for a view changing, being attached with its Frame2 source, having its session handler
 * swapped, or being detached, plus bean property changes from PropertyChangeListener.
 */
package com.valtarex.kvm.render.listener;

import com.valtarex.kvm.client.Frame2;
import com.valtarex.kvm.client.SessionHandler;
import com.valtarex.kvm.client.Viewer;

import java.beans.PropertyChangeListener;

public interface SessionListener extends PropertyChangeListener
{
	public void viewChanged(Viewer target);

	public void viewAttached(Viewer newview, Frame2 source);

	public void viewSwapped(Viewer oldView, SessionHandler oldHandler, SessionHandler newHandler);

	public void viewDetached(Viewer oldView);
}
