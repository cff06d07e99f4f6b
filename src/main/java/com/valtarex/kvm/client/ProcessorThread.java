package com.valtarex.kvm.client;

/**
 * FrameProcessor's worker. While the processor runs (state 103) it takes the queued buffers one by
 * one and lets the current frame read each; it waits while the processor is paused (101). Shutdown
 * stops the processor (102) and ends it, and so does a frame's error that handleError does not pass.
 */
class ProcessorThread extends Thread
{
    final FrameProcessor processor;
    /**
     * Volatile, so a shutdown requested on another thread is seen by this loop.
     */
    private volatile boolean shutdown = false;

    ProcessorThread(FrameProcessor processor)
    {
        this.processor = processor;
        // A daemon thread, so it never keeps the JVM alive on its own.
        setDaemon(true);
    }

    void shutdown()
    {
        shutdown = true;
        // The state is set before the notify, so a woken loop sees 102 and stops.
        processor.state = 102;
        synchronized (this)
        {
            notifyAll();
        }
    }

    public void run()
    {
        while (!shutdown)
        {
            synchronized (this)
            {
                while (processor.state == 101 && !shutdown)
                {
                    try
                    {
                        // closeStream resumes the processor without a notify
                        wait(100);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is treated as a shutdown.
                        shutdown = true;
                    }
                }
            }
            if (shutdown || processor.state == 102)
            {
                break;
            }
            // This runs on every pass, even when there is no frame or sink to read the stream.
            processor.resetStream();
            if (processor.currentFrame == null || shutdown || processor.currentSink == null)
            {
                continue;
            }
            try
            {
                processor.currentSink.readCode();
            }
            catch (Throwable t)
            {
                // An error that handleError rejects stops the processor as well as this thread.
                if (!processor.handleError(t))
                {
                    processor.state = 102;
                    break;
                }
            }
        }
        // Reached after every break and after shutdown, so the processor always learns that its
        // worker ended.
        processor.notifyStopped();
    }
}
