package com.valtarex.kvm.example;

import com.valtarex.kvm.client.AbstractProtocolHandler;
import com.valtarex.kvm.client.AbstractSession;
import com.valtarex.kvm.client.Buffer;
import com.valtarex.kvm.client.Cursor2;
import com.valtarex.kvm.client.Display;
import com.valtarex.kvm.client.FrameProcessor;
import com.valtarex.kvm.client.InputController;
import com.valtarex.kvm.client.Keyboard;
import com.valtarex.kvm.client.MouseForwarder;
import com.valtarex.kvm.client.PixelBuffer;
import com.valtarex.kvm.client.PointerHandler;
import com.valtarex.kvm.client.VolatileCanvas;
import com.valtarex.kvm.render.listener.KeyFilter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A short example of the viewer framework: a window whose VolatileCanvas shows a session's screen,
 * fed through a FrameProcessor by a small protocol handler that draws filled rectangles, with keys
 * and mouse on the canvas reaching the session's channel and pointer handler. The example plays
 * only the caller's part: the session, its channel, pointer handler and buffer pool.
 *
 *   java -cp target/classes com.valtarex.kvm.example.ViewerExample
 */
public class ViewerExample
{
    /** A buffer of rectangles: x, y, width, height and color, an int each. */
    static class RectBuffer implements Buffer
    {
        /**
         * Room for 16 rectangles of 20 bytes each; draw fills in only one.
         */
        final byte[] data = new byte[20 * 16];
        int length;

        public int getLength()
        {
            return length;
        }

        public byte[] getData()
        {
            return data;
        }
    }

    /** Draws the rectangles of the current buffer on the screen, then reports them. */
    public static class RectHandler extends AbstractProtocolHandler
    {
        public int readCode() throws IOException
        {
            Buffer buffer = connection.getBuffer();
            ByteBuffer rects = ByteBuffer.wrap(buffer.getData(), 0, buffer.getLength());
            PixelBuffer pixels = (PixelBuffer) screen;
            int count = 0;
            // Reads 20 bytes per rectangle; a tail shorter than 20 bytes is ignored.
            while (rects.remaining() >= 20)
            {
                // ByteBuffer's default big-endian order matches the puts in draw.
                int x = rects.getInt(), y = rects.getInt(), w = rects.getInt(), h = rects.getInt(), color = rects.getInt();
                // Rows are written as given, so a rectangle must lie inside the screen. For
                // example, x 299 and width 20 end at column 319 on a 320-wide screen.
                for (int row = y; row < y + h; row++)
                {
                    // The start of the row in the pixel array: row 80 at x 10 on a 320-wide screen
                    // is 80 * 320 + 10 = 25610.
                    pixels.setPosition(row * pixels.getWidth() + x);
                    pixels.fillPixels(color, w);
                }
                count++;
            }
            // Flips once, after every rectangle in the buffer has been drawn.
            screen.flip();
            return count;
        }

        public void onFrameDone()
        {
        }

        public void onRegionUpdated(int x1, int y1, int x2, int y2)
        {
        }

        public int getState()
        {
            // 1 while connected, else 0.
            return connected ? 1 : 0;
        }
    }

    /** The caller's session: its screen, channel, pointer handler and pool of buffers. */
    public static class ExampleSession extends AbstractSession implements Keyboard
    {
        /** what reached the channel and the pointer handler */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Four buffers, so at most four rectangles wait at once.
         */
        private final LinkedList<Buffer> pool = new LinkedList<Buffer>();

        public ExampleSession(int width, int height)
        {
            PixelBuffer pixels = new PixelBuffer();
            pixels.setSize(width, height);
            screen = pixels;
            for (int i = 0; i < 4; i++)
                pool.add(new RectBuffer());
            channel = new Cursor2()
            {
                public void setHandler(KeyFilter handler)
                {
                }

                public void writeInt(int value)
                {
                    record("int " + value);
                }

                public void writeByte(int value)
                {
                    record("byte " + value);
                }

                public void press(int key)
                {
                    record("key press " + key);
                }

                public void release(int key)
                {
                    record("key release " + key);
                }
            };
            pointerHandler = new PointerHandler()
            {
                public void move(int x, int y)
                {
                    record("pointer move " + x + " " + y);
                }

                public void enter(int x, int y)
                {
                    record("pointer enter " + x + " " + y);
                }

                public void exit(int x, int y)
                {
                    record("pointer exit " + x + " " + y);
                }

                public void press(int x, int y, int scroll, boolean b1, boolean b2, boolean b3, int clicks)
                {
                    record("pointer press " + x + " " + y + " " + scroll + " " + b1 + " " + b2 + " " + b3);
                }

                public void release(int x, int y, int scroll, boolean b1, boolean b2, boolean b3, int clicks)
                {
                    record("pointer release " + x + " " + y + " " + b1 + " " + b2 + " " + b3);
                }
            };
        }

        /**
         * The list is synchronized, because pointer, key and channel events may come from
         * different threads.
         */
        void record(String event)
        {
            events.add(event);
            System.out.println(event);
        }

        /** Lets keys and mouse on the display reach this session. */
        public void attach(Display display)
        {
            InputController input = new InputController();
            // The controller becomes the sink before it attaches to the display.
            setSink(input);
            input.attachInput(display, getSize());
            mouseHandler = new MouseForwarder();
            mouseHandler.attach(display, true);
        }

        /** Starts processing frames with a rectangle handler and tells the listeners. */
        public void open()
        {
            FrameProcessor processor = new FrameProcessor(this);
            connection = processor;
            send(new RectHandler());
            processor.flushFrames();
            // Listeners hear of the opening only after the handler is set and the frames are
            // flushed.
            notifyOpened();
        }

        /** Queues a rectangle for the handler; false while every buffer is in use. */
        public boolean draw(int x, int y, int width, int height, int color)
        {
            // null means no buffer is free; the rectangle is then dropped.
            RectBuffer buffer = (RectBuffer) connection.findFrame(RectBuffer.class);
            if (buffer == null)
                return false;
            // One rectangle: five ints of 4 bytes.
            buffer.length = 20;
            ByteBuffer.wrap(buffer.data).putInt(x).putInt(y).putInt(width).putInt(height).putInt(color);
            connection.setBuffer(buffer);
            return true;
        }

        public Keyboard getKeyboard()
        {
            return this;
        }

        /** A used buffer comes back to the pool. */
        public synchronized void setBuffer(Buffer buffer)
        {
            // Both pool methods lock the session, because a LinkedList may not be shared without a
            // lock.
            pool.add(buffer);
        }

        public synchronized Buffer findFrame(Class type)
        {
            // poll gives null on an empty pool instead of throwing.
            return pool.poll();
        }
    }

    public static void main(String[] args) throws Exception
    {
        // The screen's size, 320 by 200 pixels; the loop in main keeps its rectangles inside it.
        final ExampleSession session = new ExampleSession(320, 200);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                VolatileCanvas canvas = new VolatileCanvas("screen");
                JFrame frame = new JFrame("viewer example");
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                frame.getContentPane().add(canvas);
                frame.pack();
                // the canvas draws once it is displayable
                canvas.setView(session);
                // Input is attached after setView, once the canvas shows the session.
                session.attach(canvas);
                frame.pack();
                frame.setVisible(true);
                canvas.requestFocusInWindow();
            }
        });
        // Runs off the event thread, after the window is built.
        session.open();
        // i runs from 0 to 299 and wraps, so the moving rectangle never passes column 319.
        for (int i = 0;; i = (i + 1) % 300)
        {
            // The background is redrawn first each time, covering the moving rectangle's old
            // position.
            session.draw(0, 0, 320, 200, 0xff203040);
            session.draw(i, 80, 20, 40, 0xffe0a020);
            // 40 ms gives about 25 updates a second.
            Thread.sleep(40);
        }
    }
}
