/*
 * Hands Buffers from producers to a consumer and keeps counters about them. setBuffer appends to
 * frameQueue; resetStream gives the previous Buffer back to the viewer's Keyboard, waits for the
 * queue to fill, takes its head and counts frames and bytes. setLimit lets a producer wait until
 * the consumer finds the queue empty. The state field is 100 at construction, 101 after
 * stopReading, 103 after flushFrames or closeStream, and 102 is what isRunning checks;
 * flushFrames, stopReading and startReading replace or stop the ProcessorThread. A
 * ProcessorListener on the viewer's screen counts finished frames into handledCount and pending.
 */
package com.valtarex.kvm.client;

import com.valtarex.kvm.client.config.ConfigHolder;
import com.valtarex.kvm.render.listener.FrameListener;
import com.valtarex.kvm.comm.ssl.ConnectionOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FrameProcessor implements Connection {
    int state;
    protected Viewer viewer;
    protected ArrayList frameList;
    protected ConnectionOptions frameSink;
    protected Frame2 currentSink;
    protected ProcessorThread workerThread;
    protected List listeners;
    protected Vector frameQueue;
    public int handledCount;
    protected int frameCount;
    protected long totalBytes;
    protected long totalTime;
    protected long startTime;
    protected Object queueLock;
    protected Buffer currentFrame;
    protected Object waitLock;
    protected int limit;
    protected int pending;
    protected EventSink listener;
    protected int updating;
    protected boolean blocking;

    /**
     * Hooks a ProcessorListener onto the viewer's screen, so its onFrameDone calls update
     * handledCount and pending here. When ConfigHolder.enabled is set, it also raises the shared
     * AbstractSession.updating, which makes this package's listener loops stop after their first
     * entry.
     */
    public FrameProcessor(Viewer viewer) {
        int updating = AbstractSession.updating;
        this.state = 100;
        this.frameList = new ArrayList();
        this.listeners = new Vector();
        this.frameQueue = new Vector();
        this.handledCount = 0;
        this.frameCount = 0;
        this.totalBytes = 0L;
        this.totalTime = 0L;
        this.startTime = 0L;
        this.queueLock = new Object();
        this.waitLock = new Object();
        this.limit = 0;
        this.pending = 0;
        this.listener = new ProcessorListener(this);
        this.updating = 0;
        this.blocking = false;
        this.viewer = viewer;
        this.viewer.getScreen().addListener(this.listener);
        if (ConfigHolder.enabled) {
            ++updating;
            AbstractSession.updating = updating;
        }

    }

    public int getHandledCount() {
        return this.handledCount;
    }

    public long getBytesRead() {
        return this.totalBytes;
    }

    public long getBytesWritten() {
        // Returns totalTime, which nothing here changes except disconnect resetting it to 0.
        return this.totalTime;
    }

    /**
     * Returns frameCount, the number of Buffers resetStream has taken.
     */
    public int getWidth() {
        return this.frameCount;
    }

    /**
     * Returns pending, the frames still owed after setTimeout.
     */
    public int getHeight() {
        return this.pending;
    }

    /**
     * Resets the counters only; the queue, worker thread and state stay as they are.
     */
    public void disconnect() {
        this.handledCount = 0;
        this.totalBytes = 0L;
        this.totalTime = 0L;
        this.frameCount = 0;
        this.startTime = 0L;
    }

    public Buffer getBuffer() {
        return this.currentFrame;
    }

    /**
     * The first sink added becomes currentSink. Each sink gets the stored options when frameSink
     * is set, plus this processor, the viewer's screen and the current blocking flag.
     */
    public void addFrame(Frame2 sink) {
        this.frameList.add(sink);
        if (this.currentSink == null) {
            this.currentSink = sink;
        }

        if (this.frameSink != null) {
            sink.setOptions(this.frameSink);
        }

        sink.setConnection(this);
        sink.setScreen(this.viewer.getScreen());
        sink.setReady(this.blocking);
    }

    public int getFrameCount() {
        return this.frameList.size();
    }

    public Frame2 getFrame(int index) {
        return (Frame2)this.frameList.get(index);
    }

    /**
     * Stores the flag so later addFrame calls copy it, and pushes it to the sinks already added.
     */
    public void setBlocking(boolean blocking) {
        int updating = AbstractSession.updating;
        this.blocking = blocking;
        int count = 0;

        while(count < this.frameList.size()) {
            Frame2 sink = this.getFrame(count);
            sink.setReady(blocking);
            ++count;
            if (updating != 0) {
                break;
            }
        }

    }

    public void notifyStarted() {
        int updating = AbstractSession.updating;
        int i = 0;

        while(i < this.listeners.size()) {
            FrameListener frameListener = (FrameListener)this.listeners.get(i);
            frameListener.frameChanged(this);
            ++i;
            if (updating != 0) {
                break;
            }
        }

    }

    public void notifySinkAdded(Frame2 sink) {
        int updating = AbstractSession.updating;
        int i = 0;

        while(i < this.listeners.size()) {
            FrameListener frameListener = (FrameListener)this.listeners.get(i);
            frameListener.frameAttached(this, sink);
            ++i;
            if (updating != 0) {
                break;
            }
        }

    }

    public void notifyStopped() {
        int updating = AbstractSession.updating;
        int i = 0;

        while(i < this.listeners.size()) {
            FrameListener frameListener = (FrameListener)this.listeners.get(i);
            frameListener.frameDetached(this);
            ++i;
            if (updating != 0) {
                break;
            }
        }

    }

    /**
     * Adds to pending under the worker thread's monitor and wakes its waiters; each onFrameDone
     * from the screen takes one back off. A worker from flushFrames or stopReading must exist
     * first, since synchronizing on a null workerThread throws NullPointerException.
     */
    public void setTimeout(int seconds) {
        synchronized(this.workerThread) {
            this.pending += seconds;
            this.workerThread.notifyAll();
        }
    }

    public boolean isRunning() {
        return this.state == 102;
    }

    /**
     * Acts only when there is no worker, or when state is 102 or still 100. It stops any old
     * worker, waits up to 200 ms for it, starts a new one in state 103, and tells listeners
     * through frameChanged.
     */
    public void flushFrames() {
        if (this.workerThread == null || this.isRunning() || this.state == 100) {
            if (this.workerThread != null) {
                this.workerThread.shutdown();

                try {
                    this.workerThread.join(200L);
                } catch (Exception ignored) {
                }
            }

            this.workerThread = new ProcessorThread(this);
            this.state = 103;
            this.workerThread.start();
            Thread.yield();
            this.notifyStarted();
        }
    }

    public void closeStream() {
        this.state = 103;
        this.notifyStarted();
    }

    /**
     * Only stops the current worker, asking it to shut down and interrupting any wait; state stays
     * as it is.
     */
    public void startReading() {
        if (this.workerThread != null) {
            this.workerThread.shutdown();
            this.workerThread.interrupt();
        }

    }

    /**
     * Does nothing in state 101. A worker already in state 103 is switched to 101 under its own
     * monitor and woken rather than replaced; otherwise a new worker starts in state 101.
     * Listeners hear frameChanged in both cases.
     */
    public void stopReading() {
        if (this.state != 101) {
            if (this.workerThread != null && this.state == 103) {
                synchronized(this.workerThread) {
                    this.state = 101;
                    this.workerThread.notifyAll();
                }

                if (AbstractSession.updating == 0) {
                    this.notifyStarted();
                    return;
                }
            }

            this.workerThread = new ProcessorThread(this);
            this.state = 101;
            this.workerThread.start();
            this.notifyStarted();
        }

    }

    /**
     * Prints the trace and returns true for anything except an IOException.
     */
    protected boolean handleError(Throwable err) {
        err.printStackTrace();
        return !(err instanceof IOException);
    }

    public Buffer findFrame(Class type) {
        return this.viewer.getKeyboard().findFrame(type);
    }

    /**
     * Appends the Buffer and wakes a resetStream that is waiting on the queue.
     */
    public void setBuffer(Buffer frame) {
        synchronized(this.frameQueue) {
            this.frameQueue.addElement(frame);
            this.frameQueue.notifyAll();
        }

    }

    /**
     * The Buffer taken last time goes back to the Keyboard first. While the queue is empty, it
     * wakes setLimit waiters and then waits up to one second, returning with currentFrame null
     * once state is 102. The head is then removed, queueLock waiters are woken, frameCount grows
     * by one and totalBytes by the Buffer's length.
     */
    public void resetStream() {
        int updating = AbstractSession.updating;
        if (this.currentFrame != null) {
            this.viewer.getKeyboard().setBuffer(this.currentFrame);
        }

        while(this.frameQueue.size() == 0) {
            if (this.state == 102) {
                this.currentFrame = null;
                return;
            }

            synchronized(this.waitLock) {
                this.waitLock.notifyAll();
            }

            try {
                synchronized(this.frameQueue) {
                    this.frameQueue.wait(1000L);
                }
            } catch (InterruptedException e) {
                if (updating != 0) {
                    break;
                }
            }
        }

        synchronized(this.frameQueue) {
            this.currentFrame = (Buffer)this.frameQueue.remove(0);
        }

        synchronized(this.queueLock) {
            this.queueLock.notifyAll();
        }

        ++this.frameCount;
        this.totalBytes += this.currentFrame.getLength();
    }

    /**
     * Blocks for up to timeoutMs while the queue holds entries, until resetStream finds it empty
     * and notifies waitLock. A timeout of 0 waits with no limit, as Object.wait(0) does, and
     * errors are printed rather than thrown.
     */
    public void setLimit(int timeoutMs) {
        synchronized(this.waitLock) {
            try {
                if (this.frameQueue.size() != 0) {
                    this.waitLock.wait(timeoutMs);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }
}
