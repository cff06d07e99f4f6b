/*
 * Mirrors AWT focus gain and loss as setFocused(true/false) on the owner's viewer, which setView
 * must have set first.
 */
package com.valtarex.kvm.client;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FocusHandler implements FocusListener
{
	final InputController owner;

	FocusHandler(InputController owner)
	{
		this.owner = owner;
	}

	public void focusLost(FocusEvent e)
	{
		owner.view.setFocused(false);
	}

	public void focusGained(FocusEvent e)
	{
		owner.view.setFocused(true);
	}
}
