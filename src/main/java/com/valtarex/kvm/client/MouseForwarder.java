/*
 * Relays AWT mouse events from a display's component to a PointerHandler. attach registers this
 * forwarder on the component, and setPointerHandler supplies the target, which
 * AbstractSession.notifyOpened does when the session opens. Each forwarding handler does nothing
 * while the handler is null. Any exception the handler throws sets it back to null, so later
 * events are ignored until a new handler is set.
 */
package com.valtarex.kvm.client;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class MouseForwarder implements MouseListener, MouseMotionListener, MouseWheelListener {
    protected PointerHandler pointerHandler;
    protected Component component;

    /**
     * addFeature controls only wheel forwarding; click, press, release, enter, exit and motion
     * listeners are always registered.
     */
    public void attach(Display display, boolean addFeature) {
        this.component = display.getComponent();
        this.component.addMouseListener(this);
        this.component.addMouseMotionListener(this);

        if (addFeature) {
            this.component.addMouseWheelListener(this);
        }
    }

    /**
     * Attaches without forwarding wheel events.
     */
    public void attach(Display display) {
        attach(display, false);
    }

    public void setPointerHandler(PointerHandler pointerHandler) {
        this.pointerHandler = pointerHandler;
    }

    /**
     * Clicks are not forwarded; press and release already carry the click count.
     */
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Drags and plain moves both become move calls, so the handler cannot tell them apart.
     */
    public void mouseDragged(MouseEvent e) {
        try {
            if (this.pointerHandler != null) {
                this.pointerHandler.move(e.getX(), e.getY());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.pointerHandler = null;
        }
    }

    public void mouseEntered(MouseEvent e) {
        try {
            if (this.pointerHandler != null) {
                this.pointerHandler.enter(e.getX(), e.getY());
            }
        } catch (Exception ex) {
            // Unlike drag, press, release and wheel, this failure is not printed, but the handler
            // is still dropped.
            this.pointerHandler = null;
        }
    }

    public void mouseExited(MouseEvent e) {
        try {
            if (this.pointerHandler != null) {
                this.pointerHandler.exit(e.getX(), e.getY());
            }
        } catch (Exception ex) {
            this.pointerHandler = null;
        }
    }

    public void mouseMoved(MouseEvent e) {
        try {
            if (this.pointerHandler != null) {
                this.pointerHandler.move(e.getX(), e.getY());
            }
        } catch (Exception ex) {
            this.pointerHandler = null;
        }
    }

    public void mousePressed(MouseEvent e) {
        try {
            if (this.pointerHandler != null) {
                // Only BUTTON1 to BUTTON3 set a flag, at most one of them; a NOBUTTON event sends
                // all three as false. A second quick left press at 10,20 becomes press(10, 20, 0,
                // true, false, false, 2), with 0 meaning no scroll.
                int button = e.getButton();
                int clicks = e.getClickCount();
                int x = e.getX();
                int y = e.getY();

                this.pointerHandler.press(x, y, 0, button == MouseEvent.BUTTON1, button == MouseEvent.BUTTON2,
                        button == MouseEvent.BUTTON3, clicks);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.pointerHandler = null;
        }
    }

    public void mouseReleased(MouseEvent e) {
        try {
            if (this.pointerHandler != null) {
                int button = e.getButton();
                int clicks = e.getClickCount();
                int x = e.getX();
                int y = e.getY();

                // Passes the same arguments as press with a scroll of 0, so each release matches
                // its press by button flag.
                this.pointerHandler.release(x, y, 0, button == MouseEvent.BUTTON1, button == MouseEvent.BUTTON2,
                        button == MouseEvent.BUTTON3, clicks);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.pointerHandler = null;
        }
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        try {
            if (this.pointerHandler != null) {
                int button = e.getButton();
                int clicks = e.getClickCount();
                int x = e.getX();
                int y = e.getY();
                // The rotation is negated: one notch up gives a rotation of -1, which is sent as
                // scroll 1. The wheel is reported through press with that scroll count rather than
                // through a separate call.
                int scrollClicks = -e.getWheelRotation();

                this.pointerHandler.press(x, y, scrollClicks, button == MouseEvent.BUTTON1, button == MouseEvent.BUTTON2,
                        button == MouseEvent.BUTTON3, clicks);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.pointerHandler = null;
        }
    }
}
