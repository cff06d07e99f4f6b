package com.valtarex.kvm.client.input;

import java.awt.Component;
import java.awt.event.KeyEvent;

/**
 * Turns an AWT key into the code a session's channel takes: the key code, or the character for a
 * key with no code, with the key's location (left, right, numpad) from bit 16 on.
 */
public class KeyTranslator
{
    /**
     * The lock flags sit above the location bits, so they never mix with the code or the location.
     */
    public static final int CAPS_LOCK = 1 << 24;
    public static final int NUM_LOCK = 1 << 25;
    public static final int SCROLL_LOCK = 1 << 26;

    private final Component component;

    public KeyTranslator(Component component)
    {
        this.component = component;
    }

    public int translate(int keyCode, char keyChar, int location)
    {
        // A key with no code (VK_UNDEFINED) is sent as its character.
        int code = keyCode == KeyEvent.VK_UNDEFINED ? keyChar : keyCode;
        // KEY_LOCATION_LEFT is 2, so a left Shift (VK_SHIFT, 16) gives 16 | 2 << 16 = 131088.
        // Standard and unknown locations add nothing.
        return location == KeyEvent.KEY_LOCATION_LEFT || location == KeyEvent.KEY_LOCATION_RIGHT
                || location == KeyEvent.KEY_LOCATION_NUMPAD ? code | location << 16 : code;
    }

    //! translate, with the locking keys that are on as the component's toolkit reports them
    public int translateWithState(int keyCode, char keyChar, int location)
    {
        return translate(keyCode, keyChar, location) | locked(KeyEvent.VK_CAPS_LOCK, CAPS_LOCK)
                | locked(KeyEvent.VK_NUM_LOCK, NUM_LOCK) | locked(KeyEvent.VK_SCROLL_LOCK, SCROLL_LOCK);
    }

    private int locked(int key, int flag)
    {
        try
        {
            // A toolkit that cannot report a locking key throws UnsupportedOperationException;
            // that key counts as off. A null component adds no flags.
            return component != null && component.getToolkit().getLockingKeyState(key) ? flag : 0;
        }
        catch (UnsupportedOperationException e)
        {
            return 0;
        }
    }
}
