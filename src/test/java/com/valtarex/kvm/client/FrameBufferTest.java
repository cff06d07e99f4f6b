/*
 * Checks PixelBuffer and RegionPixelBuffer through their pixels, position, dirty region and the
 * order of listener events, which Sink records as strings.
 */
package com.valtarex.kvm.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FrameBufferTest
{
    /**
     * Each callback becomes one string, so a test can compare the exact sequence.
     */
    static class Sink implements EventSink
    {
        final List<String> events = new ArrayList<>();

        public void onStart()
        {
            events.add("start");
        }

        public void onFrameDone()
        {
            events.add("frame");
        }

        public void onResize(int width, int height)
        {
            events.add("resize " + width + "x" + height);
        }

        public void onRegionUpdated(int x1, int y1, int x2, int y2)
        {
            events.add("region " + x1 + "," + y1 + "-" + x2 + "," + y2);
        }
    }

    @Test
    void putCopyFillAndWritePixelsAndTellTheListeners()
    {
        PixelBuffer screen = new PixelBuffer();
        Sink sink = new Sink();
        screen.addListener(sink);
        screen.setSize(10, 4);
        // The listener is added before setSize, so the resize is the first event it sees.
        assertEquals(Arrays.asList("resize 10x4"), sink.events);

        // Trace with width 10: pixel 0 gets 5, pixels 1 to 3 get 7 and the position reaches 4.
        // Pixels 0 to 3 are then copied to 10 to 13, and 1, 2, 3 land at 14 to 16, which leaves
        // the position at 17.
        screen.setPosition(0);
        screen.putPixel(5);
        screen.fillPixels(7, 3);
        screen.setPosition(10);
        screen.copyPixels(0, 4);
        screen.writePixels(new int[] { 1, 2, 3 });
        int[] pixels = (int[]) screen.getPixels();
        assertArrayEquals(new int[] { 5, 7, 7, 7 }, Arrays.copyOfRange(pixels, 0, 4));
        assertArrayEquals(new int[] { 5, 7, 7, 7, 1, 2, 3 }, Arrays.copyOfRange(pixels, 10, 17));
        assertEquals(17, screen.getPosition());

        // the dirty region grew over both rows, the flip reports it and leaves none
        assertTrue(screen.hasDirtyRegion());
        assertEquals(0, screen.getDirtyRect().y1);
        // Rows 0 and 1 were touched, so a y2 of 2 is one past the last row.
        assertEquals(2, screen.getDirtyRect().y2);
        screen.flip();
        // Index 1 is the first event after the resize.
        assertTrue(sink.events.get(1).startsWith("region "), sink.events.toString());
        assertFalse(screen.hasDirtyRegion());

        // a whole screen written at once lands to its last pixel
        int[] whole = new int[40];
        Arrays.fill(whole, 9);
        screen.setPosition(0);
        screen.writePixels(whole);
        assertEquals(9, screen.getPixel(39));
    }

    @Test
    void wrapAtTheEndOfTheBufferEndsTheFrame()
    {
        PixelBuffer screen = new PixelBuffer();
        // The size is set before the listener is added, so no resize event is recorded.
        screen.setSize(4, 2);
        Sink sink = new Sink();
        screen.addListener(sink);
        screen.setAutoWrap(true);
        screen.setPosition(6);
        // Three is written to pixels 6 and 7 of the 8, then the wrap ends the frame, starts a new
        // one and returns the position to 0.
        screen.fillPixels(3, 2);
        assertEquals(Arrays.asList("frame", "start"), sink.events);
        assertEquals(0, screen.getPosition());
        screen.putPixel(8);
        assertEquals(8, screen.getPixel(0));

        // with no position yet, a write starts the frame at the first pixel
        screen.setPosition(-1);
        screen.writePixels(new int[] { 4, 5 });
        assertEquals(5, screen.getPixel(1));
        assertEquals(2, screen.getPosition());

        // without wrap the position stays past the end and a fill does nothing
        screen.setAutoWrap(false);
        // Position 8 is one past the end of a 4 by 2 screen.
        screen.setPosition(8);
        screen.fillPixels(1, 4);
        assertEquals(8, screen.getPosition());
    }

    @Test
    void regionUpdatesModesAndChecksums()
    {
        RegionPixelBuffer screen = new RegionPixelBuffer();
        screen.setSize(4, 2);
        int[] source = new int[8];
        Arrays.fill(source, 0x010203);
        // The region is x 2, y 1, 2 wide and 1 high, which is pixels 6 and 7 on a 4-wide screen;
        // pixel 5 stays zero.
        screen.updateRegion(2, 1, 2, 1, source);
        assertEquals(0x010203, screen.getPixel(7));
        assertEquals(0, screen.getPixel(5) & 0xffffff);
        assertEquals(2, screen.getDirtyRect().x1);

        assertEquals((0x01 | 0x02 | 0x03) * 2, screen.sumChannels(0xff0000, 0xff00, 0xff, 16, 8, 0));
        // The table is sized so that index 0x010203 is in range; the two filled pixels each look
        // up 5, giving 10.
        short[] table = new short[0x010204];
        table[0x010203] = 5;
        assertEquals(10, screen.sumLookup(table));

        // An empty mode is accepted, while an unknown name throws.
        screen.setMode("");
        assertThrows(RuntimeException.class, () -> screen.setMode("fast"));

        // copyRect moves a block; the copied pixels are counted
        assertEquals(2, screen.copyRect(2, 1, 2, 1, -2, -1));
        assertEquals(0x010203, screen.getPixel(0));
    }
}
