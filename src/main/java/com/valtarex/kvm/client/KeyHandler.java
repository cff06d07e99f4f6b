/*
 * Turns AWT key presses and releases into key codes through a KeyTranslator and forwards them to
 * the Cursor2 set with setTarget.
 */
package com.valtarex.kvm.client;

import com.valtarex.kvm.client.input.KeyTranslator;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class KeyHandler implements KeyListener
{
	protected Cursor2 target;
	protected KeyTranslator translator;
	
	public void setTarget(Cursor2 target)
	{
		this.target = target;
		translator = new KeyTranslator(null);
	}

	public void keyPressed(KeyEvent e)
	{
		try
		{
			if(target == null)
				return;
			int key = translator.translate(e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
			target.press(key);
		}
		catch(Exception ex)
		{
			// Any failure drops the target, so later key events are ignored until setTarget runs
			// again.
			target = null;
		}
	}

	public void keyReleased(KeyEvent e)
	{
		try
		{
			if(target == null)
				return;
			int key = translator.translate(e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
			target.release(key);
		}
		catch(Exception ex)
		{
			target = null;
		}
	}

	/**
	 * Typed events are ignored; only press and release reach the target.
	 */
	public void keyTyped(KeyEvent e) { }
}
