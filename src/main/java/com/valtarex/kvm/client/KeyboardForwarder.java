/*
 * Forwards AWT key presses and releases to the owning controller's view channel as translated key
 * codes. Each handler first returns while the view has no channel. It then picks a translation
 * from the owner's mode and the static AbstractSession.updating flag, and finally calls press or
 * release on the channel. Typed-key events are ignored.
 */
package com.valtarex.kvm.client;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

class KeyboardForwarder implements KeyListener {
    final InputController owner;

    KeyboardForwarder(InputController owner) {
        this.owner = owner;
    }

    public void keyPressed(KeyEvent e) {
        try {

            // With no channel there is no target for the key, so the event is dropped without
            // translating it.
            if (this.owner.view.getChannel() == null) {
                return;
            }

            int key;

            // Mode 0 uses the plain translation unless updating is nonzero, in which case the key
            // is recomputed with state; any other mode always uses the stateful translation.
            if (this.owner.mode == 0) {
                key = this.owner.keyTracker.translate(e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());

                if (AbstractSession.updating != 0) {
                    key = this.owner.keyTracker.translateWithState(e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
                }
            } else {
                key = this.owner.keyTracker.translateWithState(e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
            }

            this.owner.view.getChannel().press(key);
        } catch (IOException ioe) {
        }
    }

    public void keyReleased(KeyEvent e) {
        try {
            if (this.owner.view.getChannel() == null) {
                return;
            }

            int key;

            if (this.owner.mode == 0) {
                key = this.owner.keyTracker.translate(e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());

                if (AbstractSession.updating != 0) {
                    key = this.owner.keyTracker.translateWithState(e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
                }
            } else {
                key = this.owner.keyTracker.translateWithState(e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
            }

            this.owner.view.getChannel().release(key);
        } catch (IOException ioe) {
        }
    }

    /**
     * Left empty, so only presses and releases reach the channel.
     */
    @Override
    public void keyTyped(KeyEvent e) {

    }
}
