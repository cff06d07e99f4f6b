/*
 * Drives the Swing canvases that display a remote screen. Each canvas type is placed in a frame,
 * attached to an example session and checked to paint what the session draws; a canvas given its
 * view before it is shown must still paint once displayed. The second test feeds synthetic key,
 * focus, mouse and wheel events straight to the canvas's own listeners and checks how the session
 * records them. The last test covers key translation and a KeyHandler dropping a target whose
 * calls throw. All Swing work runs on the event dispatch thread through invokeAndWait.
 */
package com.valtarex.kvm.client;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.valtarex.kvm.client.input.KeyTranslator;
import com.valtarex.kvm.example.ViewerExample.ExampleSession;

class ViewTest
{
    /** Shows the session's screen in a canvas of the type, as the example does. */
    static RemoteScreen show(ExampleSession session, RemoteScreen canvas) throws Exception
    {
        // The frame is packed again after the view is set, so the window takes the size the canvas
        // reports once it has a screen. The session is opened only after the frame is visible,
        // outside the dispatch thread.
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            frame.getContentPane().add(canvas);
            frame.pack();
            canvas.setView(session);
            session.attach(canvas);
            frame.pack();
            frame.setVisible(true);
        });
        session.open();
        return canvas;
    }

    static int painted(RemoteScreen canvas, int x, int y) throws Exception
    {
        // Paints the canvas into an offscreen image of its current size, so the result is what the
        // canvas itself draws. getRGB includes alpha, so opaque black reads as 0xff000000.
        BufferedImage shot = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> canvas.paint(shot.getGraphics()));
        return shot.getRGB(x, y);
    }

    @Test
    void canvasesShowTheScreenAndRepaintWhatChanged() throws Exception
    {
        for (RemoteScreen canvas : Arrays.asList(new VolatileCanvas("canvas"), new VolatileBackBuffer("back buffer")))
        {
            ExampleSession session = new ExampleSession(40, 30);
            show(session, canvas);
            assertEquals(40, canvas.getPreferredSize().width);
            int before = canvas.paintCount;
            session.draw(10, 10, 5, 5, 0xff3366cc);
            // First waits for the drawn pixel to reach the canvas's image. The sleep then gives
            // the queued repaint time to run before paintCount and repaintQueued are checked.
            FrameProcessorTest.await(() -> ((BufferedImage) canvas.getImage()).getRGB(12, 12) == 0xff3366cc);
            Thread.sleep(200);
            assertEquals(0xff3366cc, painted(canvas, 12, 12), canvas.getName());
            // A pixel outside the drawn 5 by 5 square at (10,10) stays black.
            assertEquals(0xff000000, painted(canvas, 2, 2), canvas.getName());
            assertTrue(canvas.paintCount > before);
            assertFalse(canvas.repaintQueued);
            session.connection.startReading();
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(canvas).dispose());
        }

        // a canvas given its view before it is displayed shows the screen once it is
        ExampleSession session = new ExampleSession(40, 30);
        PixelBuffer pixels = (PixelBuffer) session.getScreen();
        // The position is a linear index, row times width plus column: 12*40+12 = 492 is pixel
        // (12,12) on a 40-wide screen.
        pixels.setPosition(12 * 40 + 12);
        pixels.putPixel(0xff3366cc);
        VolatileCanvas canvas = new VolatileCanvas("early");
        canvas.setView(session);
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            frame.getContentPane().add(canvas);
            frame.pack();
            frame.setVisible(true);
        });
        // The back buffer appears only after the canvas is displayed. Waiting for it shows the
        // canvas has taken up the view it was given earlier.
        FrameProcessorTest.await(() -> canvas.backBuffer != null);
        Thread.sleep(200);
        assertEquals(0xff3366cc, painted(canvas, 12, 12));
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(canvas).dispose());
    }

    @Test
    void keysFocusAndMouseOnTheDisplayReachTheSession() throws Exception
    {
        ExampleSession session = new ExampleSession(40, 30);
        RemoteScreen canvas = show(session, new VolatileCanvas("input"));
        SwingUtilities.invokeAndWait(() -> {
            long now = System.currentTimeMillis();
            for (KeyListener l : canvas.getKeyListeners())
            {
                // Events are handed to each registered listener directly, so no real keyboard
                // focus is needed.
                l.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_A, 'a'));
                l.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_SHIFT,
                        KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_RIGHT));
            }
            for (FocusListener l : canvas.getFocusListeners())
                l.focusGained(new FocusEvent(canvas, FocusEvent.FOCUS_GAINED));
            MouseEvent press = new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, now, 0, 3, 4, 1, false, MouseEvent.BUTTON1);
            for (MouseListener l : canvas.getMouseListeners())
                l.mousePressed(press);
            for (MouseMotionListener l : canvas.getMouseMotionListeners())
                l.mouseMoved(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, now, 0, 5, 6, 0, false));
            for (MouseWheelListener l : canvas.getMouseWheelListeners())
                l.mouseWheelMoved(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, now, 0, 7, 8, 0, false,
                        MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2));
        });
        // A key location travels in the high 16 bits: VK_SHIFT 16 | KEY_LOCATION_RIGHT 3 << 16
        // gives 196624. Button 1 shows as the first true flag, and a wheel rotation of 2 is
        // reported as a press at (7,8) with -2.
        assertEquals(Arrays.asList("key press " + KeyEvent.VK_A,
                "key release " + (KeyEvent.VK_SHIFT | KeyEvent.KEY_LOCATION_RIGHT << 16),
                "pointer press 3 4 0 true false false", "pointer move 5 6", "pointer press 7 8 -2 false false false"),
                session.events);
        assertTrue(session.focused);
        session.connection.startReading();
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(canvas).dispose());
    }

    @Test
    void translatorAndKeyHandlerRules() throws Exception
    {
        KeyTranslator translator = new KeyTranslator(null);
        // A character with an undefined key code translates to the character itself.
        assertEquals('é', translator.translate(KeyEvent.VK_UNDEFINED, 'é', KeyEvent.KEY_LOCATION_UNKNOWN));
        // Numpad Enter keeps its location: 10 | 4 << 16 = 262154.
        assertEquals(KeyEvent.VK_ENTER | KeyEvent.KEY_LOCATION_NUMPAD << 16,
                translator.translateWithState(KeyEvent.VK_ENTER, '\n', KeyEvent.KEY_LOCATION_NUMPAD));

        // a channel that fails is dropped: later keys are ignored until a new target is set
        ExampleSession session = new ExampleSession(4, 4);
        int[] presses = { 0 };
        KeyHandler keys = new KeyHandler();
        // The proxy counts every call and then throws. One count after two presses shows the
        // handler dropped the target after its first failure.
        keys.setTarget((Cursor2) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { Cursor2.class }, (proxy, method, args) -> {
                    presses[0]++;
                    throw new IOException("gone");
                }));
        KeyEvent a = new KeyEvent(new java.awt.Label(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a');
        keys.keyPressed(a);
        keys.keyPressed(a);
        assertEquals(1, presses[0]);
        // Giving the handler a new target resumes forwarding, so the third press reaches the
        // session.
        keys.setTarget(session.getChannel());
        keys.keyPressed(a);
        assertEquals(Arrays.asList("key press " + KeyEvent.VK_A), session.events);
    }
}
