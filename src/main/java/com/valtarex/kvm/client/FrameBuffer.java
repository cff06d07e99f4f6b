/*
 * Keeps the size, write position and dirty rectangle of a pixel screen whose storage subclasses
 * supply, and relays changes to registered EventSink listeners. Writers move position through
 * setPosition or subclass writes, markDirty grows dirtyRect around the run just written, and when
 * ready is set paintDirty passes the rectangle to onRegionUpdated and then empties it. With
 * autoWrap on, reaching pixelCount sends onFrameDone, then onStart, and rewinds position to 0. The
 * listener loops stop after their first listener while the shared AbstractSession.updating is
 * nonzero.
 */
package com.valtarex.kvm.client;

import com.valtarex.kvm.comm.ssl.PixelFormat;

import java.awt.image.ColorModel;
import java.util.HashMap;
import java.util.Vector;

public abstract class FrameBuffer implements Screen {
    protected boolean active = false;
    protected int width = 800;
    protected int height = 600;
    protected int scale = 1;
    protected int scaledWidth = 0;
    protected int scaledHeight = 0;
    /**
     * Starts at 1600 × 1600 = 2560000, the largest area setSize accepts; setSize replaces it with
     * width × height, and setPosition and resetIfFull treat it as the end of a frame.
     */
    protected int pixelCount = 2560000;
    protected Vector listeners = new Vector();
    /**
     * -1 means nothing has been written yet; getPosition reports it as 0, and PixelBuffer writes
     * turn it into 0, first sending onStart when autoWrap is on.
     */
    protected int position = -1;
    protected boolean autoWrap = false;
    protected String mode = strings[1];
    /**
     * When true, markDirty and RegionPixelBuffer.updateRegion report each new dirty area at once;
     * when false, areas pile up in dirtyRect until paintDirty runs.
     */
    protected boolean ready = false;
    protected PixelFormat dirtyRect = new PixelFormat();
    /**
     * Set to 1 by markReady and read by isReady; nothing here sets it back.
     */
    protected int pendingFlag;
    protected Object lock = new Object();
    protected HashMap attributes = new HashMap();
    protected static final int CURSOR_SIZE = 32;
    protected int depth = 32;
    protected int originX;
    protected int originY;
    protected int cursorX;
    protected int cursorY;
    protected int hotspotX;
    protected int hotspotY;
    protected String name;
    private static final String[] strings;

    public void addListener(EventSink listener) {
        listeners.add(listener);
    }

    public void removeListener(EventSink listener) {
        listeners.remove(listener);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Takes a size only when it differs from the current one or the buffer is inactive, and only
     * up to 1600 in each direction. For example, setSize(1024, 768) gives pixelCount 786432,
     * empties the dirty area and calls onResize on each listener. The scaled sizes are set equal
     * to the real ones.
     */
    public void setSize(int width, int height) {
        if ((width != this.width || height != this.height || !active) && width <= 1600 && height <= 1600) {
            this.height = height;
            this.width = width;
            scaledWidth = width;
            scaledHeight = height;
            active = true;
            pixelCount = width * height;
            clearDirtyRect();
            notifyResized(width, height);
        }
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    public void notifyResized(int width, int height) {
        int updating = AbstractSession.updating;
        for(int x = 0; x < listeners.size(); ++x) {
            ((EventSink)listeners.elementAt(x)).onResize(width, height);
            if (updating != 0) {
                break;
            }
        }

    }

    /**
     * Holds this object's lock, the same one setPosition and markDirty take, while telling
     * listeners a frame starts and emptying the dirty area.
     */
    public void notifyRefreshed() {
        int updating = AbstractSession.updating;
        synchronized (this) {
            for(int x = 0; x < listeners.size(); ++x) {
                ((EventSink)listeners.elementAt(x)).onStart();
            if (updating != 0) {
                break;
            }
        }

            clearDirtyRect();
        }
    }

    public void notifyPainted() {
        int updating = AbstractSession.updating;
        for(int x = 0; x < listeners.size(); ++x) {
            ((EventSink)listeners.elementAt(x)).onFrameDone();
            if (updating != 0) {
                break;
            }
        }

    }

    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    public int getRawPosition() {
        return position;
    }

    /**
     * Clamps a position past pixelCount to pixelCount. On an 800 × 600 buffer, setPosition(500000)
     * stores 480000, and with autoWrap on, resetIfFull then rewinds to 0.
     */
    public void setPosition(int position) {
        synchronized (this) {
            if (position > pixelCount) {
                this.position = pixelCount;
                if (AbstractSession.updating != 0) {
                    this.position = position;
                }
            } else {
                this.position = position;
            }
        }

        if (autoWrap) {
            resetIfFull();
        }

    }

    /**
     * A frame is full once position reaches pixelCount; listeners get onFrameDone before onStart,
     * so a frame's end is reported before the next one begins.
     */
    public void resetIfFull() {
        if (position > pixelCount - 1) {
            notifyPainted();
            notifyRefreshed();
            setPosition(0);
        }

    }

    /**
     * true sets the whole scaled screen as dirty; false gives the same far-corner-to-origin bounds
     * as clearDirtyRect, since setSize keeps the scaled sizes equal to the real ones.
     */
    public void refreshRegion(boolean full) {
        if (full) {
            dirtyRect.setBounds(0, 0, getScaledWidth(), getScaledHeight());
            if (AbstractSession.updating == 0) {
                return;
            }
        }

        dirtyRect.setBounds(getScaledWidth(), getScaledHeight(), 0, 0);
    }

    public boolean hasDirtyRegion() {
        return dirtyRect != null && !dirtyRect.isEmpty();
    }

    public void setAutoWrap(boolean autoWrap) {
        this.autoWrap = autoWrap;
    }

    public boolean isAutoWrap() {
        return autoWrap;
    }

    /**
     * Sends the same dirtyRect corners to every listener, then empties the rectangle; it does
     * nothing when hasDirtyRegion is false.
     */
    public void paintDirty() {
        int updating = AbstractSession.updating;
        if (hasDirtyRegion()) {
            PixelFormat info = dirtyRect;

            for(int x = 0; x < listeners.size(); ++x) {
                EventSink ev = (EventSink)listeners.elementAt(x);
                ev.onRegionUpdated(info.x1, info.y1, info.x2, info.y2);
                if (updating != 0) {
                    break;
                }
            }

            clearDirtyRect();
        }
    }

    public PixelFormat getDirtyRect() {
        return dirtyRect;
    }

    /**
     * Passes the far corner as the first pair and 0,0 as the second, so the start lies beyond the
     * end.
     */
    public void clearDirtyRect() {
        dirtyRect.setBounds(getWidth(), getScaledHeight(), 0, 0);
    }

    public int getPosition() {
        return position == -1 ? 0 : position;
    }

    /**
     * Grows dirtyRect around a run of numPixels near position. With width 800 and position 1605,
     * markDirty(10) gives x 4 and y 2, and since 14 < 800 it adds (4, 2)-(15, 3). With position
     * 1595 the run passes column 799, so whole rows are added as (0, 1)-(800, 3).
     */
    synchronized void markDirty(int numPixels) {
        if (width > 0) {
            int x = position % width - 1;
            int y = position / width;
            int rows = numPixels / width + 2;
            int x1;
            int y1;
            int x2;
            int y2;
            if (x + numPixels >= width && AbstractSession.updating == 0) {
                // the run wraps past the end of the row: mark whole rows
                x1 = 0;
                y1 = y;
                x2 = width;
                y2 = y + rows;
            } else {
                x1 = x;
                y1 = y;
                x2 = x + numPixels + 1;
                y2 = y + 1;
            }

            dirtyRect.union(x1, y1, x2, y2);
            if (ready) {
                paintDirty();
            }
        }

    }

    /**
     * Relies on the subclass clear, then marks the full width × height and reports it at once,
     * whatever ready holds.
     */
    public synchronized void reset() {
        clear();
        getDirtyRect().union(0, 0, getWidth(), getHeight());
        paintDirty();
    }

    /**
     * Accepts only the names in strings[1] and strings[2], ignoring case; the first clears ready,
     * the second sets it, and either is stored in mode. Any other name throws a RuntimeException
     * carrying that name after strings[0].
     */
    public void setMode(String mode) {
        int updating = AbstractSession.updating;
        if (mode.equalsIgnoreCase(strings[1])) {
            ready = false;
            this.mode = mode;
            if (updating == 0) {
                return;
            }
        }

        if (mode.equalsIgnoreCase(strings[2])) {
            ready = true;
            this.mode = mode;
            if (updating == 0) {
                return;
            }
        }

        throw new RuntimeException(strings[0] + mode);
    }

    public void start() {
        active = true;
    }

    public void stop() {
        active = false;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public void setCursorPosition(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    public void setHotspot(int x, int y) {
        hotspotX = x;
        hotspotY = y;
    }

    // the cursor's square, placed by its hotspot
    public PixelFormat getCursorBounds() {
        PixelFormat bounds = new PixelFormat();
        // With the cursor at (100, 50) and hotspot (4, 2), this gives (96, 48) to (128, 80).
        bounds.setBounds(cursorX - hotspotX, cursorY - hotspotY, cursorX - hotspotX + CURSOR_SIZE, cursorY - hotspotY + CURSOR_SIZE);
        return bounds;
    }

    /**
     * Rows lie width pixels apart, the same step markDirty and PixelBuffer.copyRect use for
     * indexing.
     */
    public int getStride() {
        return width;
    }

    // 0 collects the dirty region, any other mode reports it at once, as setMode(String) does
    public void setMode(int mode) {
        ready = mode != 0;
    }

    /**
     * true marks the whole screen dirty and false empties the dirty area; neither reports to
     * listeners.
     */
    public void setDirty(boolean dirty) {
        refreshRegion(dirty);
    }

    // reports the dirty region to the listeners
    public void flip() {
        paintDirty();
    }

    public void update() {
        paintDirty();
    }

    // reports the whole screen to the listeners
    public void repaint() {
        refreshRegion(true);
        paintDirty();
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return pixelCount;
    }

    /**
     * Drops every listener, so later notifications and paintDirty reach no one.
     */
    public void release() {
        listeners.removeAllElements();
    }

    public void markReady() {
        pendingFlag = 1;
    }

    public int isReady() {
        return pendingFlag;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 50;
                    break;
            }

            chars[index] = (char) (chars[index] ^ key);
            ++index;
        }

        return new String(chars).intern();
    }

    static {
        String[] names = new String[3];
        names[0] = decode("");
        names[1] = decode("");
        names[2] = decode("");
        strings = names;
    }
}
