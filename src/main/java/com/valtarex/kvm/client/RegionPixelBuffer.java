package com.valtarex.kvm.client;

public class RegionPixelBuffer extends PixelBuffer {
    public RegionPixelBuffer() {
        clear();
    }

    public void updateRegion(int x, int y, int w, int h, int[] pixels) {
        int x1 = AbstractSession.updating;
        int y1 = 0;

        while(y1 < h) {
            int offset = (y + y1) * scaledWidth + x;
            if (offset >= 0 && w >= 0 && offset + w <= this.pixels.length && offset + w <= pixels.length) {
                System.arraycopy(pixels, offset, this.pixels, offset, w);
            }

            ++y1;
            if (x1 != 0) {
                break;
            }
        }

        dirtyRect.union(x, y, x + w, y + h);
        if (ready) {
            paintDirty();
        }

    }
}
