/*
 * Binds a Viewer and a Display's AWT component to one set of key, pointer and focus listeners, all
 * built once by the constructor. setView moves the pointer listener from the old viewer to the new
 * one. attachInput adds the key and focus listeners to the target's component and builds a
 * KeyTranslator for it. attach runs both steps. detach removes the key and focus listeners, so it
 * needs attachInput to have run with a non-null target.
 */
package com.valtarex.kvm.client;

import com.valtarex.kvm.client.input.KeyTranslator;
import com.valtarex.kvm.comm.ssl.Dimension2;

import java.awt.Component;
import java.awt.event.FocusListener;

public class InputController implements SessionHandler
{
	protected boolean enabled = true, inputAllowed = false;
	protected Viewer view;
	protected KeyboardForwarder keyListener;
	protected Component component;
	protected KeyTranslator keyTracker;
	protected SessionEventAdapter pointerListener;
	protected FocusListener focusListener;

	protected int mode = 0;

	public InputController()
	{
		keyListener = new KeyboardForwarder(this);
		pointerListener = new SessionEventAdapter(this);
		focusListener = new FocusHandler(this);
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setInputAllowed(Display target, boolean enabled)
	{
		// The target is not used; only the flag is stored.
		inputAllowed = enabled;
	}

	public void setView(Viewer view)
	{
		if(this.view != null)
			this.view.removeListener(pointerListener);
		this.view = view;
		this.view.addListener(pointerListener);
	}

	public void attachInput(Display target, Dimension2 current)
	{
		if(target != null)
		{
			component = target.getComponent();
			component.addKeyListener(keyListener);
			component.addFocusListener(focusListener);
			keyTracker = new KeyTranslator(component);
		}
	}

	public void detach()
	{
		component.removeKeyListener(keyListener);
		component.removeFocusListener(focusListener);
	}

	public void attach(Viewer view, Display target)
	{
		setView(view);
		attachInput(target, view.getSize());
	}
}
