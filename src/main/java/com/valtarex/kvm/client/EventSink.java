package com.valtarex.kvm.client;

/**
 * Told what a screen does: a new frame starts, a frame is done, the size changed, a region changed.
 */
public interface EventSink
{
    /**
     * Called when a new frame starts, before the regions it changes.
     */
    void onStart();

    void onFrameDone();

    void onResize(int width, int height);

    /**
     * The region runs from (x1, y1) up to but not including (x2, y2).
     */
    void onRegionUpdated(int x1, int y1, int x2, int y2);
}
