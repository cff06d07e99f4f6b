package com.valtarex.kvm.comm.ssl;

import com.valtarex.kvm.client.FrameBuffer;

/**
 * A screen region from corner (x1, y1) to corner (x2, y2). Reversed corners mark it empty.
 */
public class PixelFormat
{
    public int x1, y1, x2, y2;

    public void setBounds(int x1, int y1, int x2, int y2)
    {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    //! grows to cover the region
    public void union(int x1, int y1, int x2, int y2)
    {
        // Empty regions are not skipped; their corners still take part in the min and max.
        setBounds(Math.min(this.x1, x1), Math.min(this.y1, y1), Math.max(this.x2, x2), Math.max(this.y2, y2));
    }

    public boolean isEmpty()
    {
        // A zero width or height counts as empty, as in (5, 5, 5, 9).
        return x2 <= x1 || y2 <= y1;
    }

    public int width()
    {
        return x2 - x1;
    }

    public int height()
    {
        return y2 - y1;
    }

    //! takes the screen's dirty region and leaves the screen with none
    public void capture(FrameBuffer screen)
    {
        // Reads and clears under one lock on the screen, so code that also locks it cannot add
        // dirty area in between.
        synchronized (screen)
        {
            PixelFormat dirty = screen.getDirtyRect();
            setBounds(dirty.x1, dirty.y1, dirty.x2, dirty.y2);
            screen.clearDirtyRect();
        }
    }
}
