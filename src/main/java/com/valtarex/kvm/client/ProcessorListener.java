/*
 * Counts screen events for a FrameProcessor: each onFrameDone adds one to handledCount and, while
 * pending is above zero, takes one off it.
 */
package com.valtarex.kvm.client;

class ProcessorListener implements EventSink {
    final FrameProcessor owner;

    ProcessorListener(FrameProcessor processor) {
        this.owner = processor;
    }

    public void onStart() {
    }

    public void onFrameDone() {
        this.owner.handledCount++;
        if (this.owner.pending > 0) {
            this.owner.pending--;
        }

    }

    public void onResize(int width, int height) {
    }

    public void onRegionUpdated(int x1, int y1, int x2, int y2) {
    }
}
