/*
 * A PixelBuffer that can also copy rectangles from a full-screen source array.
 */
package com.valtarex.kvm.client;

public class RegionPixelBuffer extends PixelBuffer {
    public RegionPixelBuffer() {
        clear();
    }

    /**
     * Reads each row from the same offset in the source as in the screen, so the source must be
     * laid out with scaledWidth. Rows that would overrun either array are skipped, and the area is
     * reported at once when ready.
     */
    public void updateRegion(int x, int y, int w, int h, int[] pixels) {
        int updating = AbstractSession.updating;
        int row = 0;

        while(row < h) {
            int offset = (y + row) * scaledWidth + x;
            if (offset >= 0 && w >= 0 && offset + w <= this.pixels.length && offset + w <= pixels.length) {
                System.arraycopy(pixels, offset, this.pixels, offset, w);
            }

            ++row;
            if (updating != 0) {
                break;
            }
        }

        dirtyRect.union(x, y, x + w, y + h);
        if (ready) {
            paintDirty();
        }

    }
}
