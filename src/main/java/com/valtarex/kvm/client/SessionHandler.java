/*
 * Operations for binding a Viewer and a Display's input to a session, removing that binding, and
 * switching the enabled and input-allowed flags.
 */
package com.valtarex.kvm.client;

import com.valtarex.kvm.comm.ssl.Dimension2;

public interface SessionHandler
{
	public void attach(Viewer view, Display target);
	public void setView(Viewer view);
	public void attachInput(Display target, Dimension2 current);
	public void detach();
	public void setInputAllowed(Display target, boolean enabled);
	public void setEnabled(boolean enabled);
}
