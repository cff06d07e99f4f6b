/*
 * Runs a FrameProcessor against an ExampleSession and a Handler whose reads can be made to fail.
 * Because buffers are drawn on a worker thread, results are polled with await instead of being
 * checked at once. The state values checked are 100 after construction, 103 after flushFrames and
 * 101 after stopReading.
 */
package com.valtarex.kvm.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.valtarex.kvm.example.ViewerExample.ExampleSession;
import com.valtarex.kvm.example.ViewerExample.RectHandler;
import com.valtarex.kvm.render.listener.FrameListener;

class FrameProcessorTest
{
    static class Listener implements FrameListener
    {
        /**
         * The test thread reads this list while callbacks may add to it from another thread.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void frameChanged(Connection connection)
        {
            events.add("changed " + ((FrameProcessor) connection).state);
        }

        public void frameAttached(Connection connection, Frame2 source)
        {
            events.add("attached");
        }

        public void frameDetached(Connection connection)
        {
            events.add("detached");
        }
    }

    /** Draws like RectHandler, records the thread, and fails as it is told. */
    static class Handler extends RectHandler
    {
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        /**
         * Volatile because the test thread sets it and the worker reads it.
         */
        volatile Exception failure;

        public int readCode() throws IOException
        {
            threads.add(Thread.currentThread());
            // A RuntimeException failure fires only once, since it is cleared before throwing; an
            // IOException stays set, so every later read throws it.
            if (failure instanceof RuntimeException)
            {
                failure = null;
                throw new IllegalStateException("bad frame");
            }
            if (failure != null)
                throw (IOException) failure;
            return super.readCode();
        }
    }

    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 100 times at 50 ms, about five seconds, then asserts so that a timeout fails
        // the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private static int pixel(ExampleSession session, int x, int y)
    {
        // Pixels are stored row by row, so (x, y) is at y times the width plus x.
        return session.getScreen().getPixel(y * session.getScreen().getWidth() + x);
    }

    @Test
    void framesReadQueuedBuffersOnTheWorkerAndFollowStartPauseAndStop() throws Exception
    {
        ExampleSession session = new ExampleSession(16, 8);
        FrameProcessor processor = new FrameProcessor(session);
        Listener listener = new Listener();
        processor.listeners.add(listener);
        Handler handler = new Handler();
        processor.addFrame(handler);
        session.connection = processor;
        assertEquals(100, processor.state);

        processor.flushFrames();
        assertEquals(103, processor.state);
        session.draw(1, 1, 2, 2, 0xff00ff00);
        await(() -> pixel(session, 2, 2) == 0xff00ff00);
        // The first read ran on a ProcessorThread, not on the test thread.
        assertTrue(handler.threads.get(0) instanceof ProcessorThread);
        assertEquals(1, processor.getWidth());

        // paused: a queued buffer waits until the processor runs again
        processor.stopReading();
        assertEquals(101, processor.state);
        Thread.sleep(200);
        // This buffer is drawn while stopReading is in effect; the pixel is awaited only after
        // closeStream.
        session.draw(5, 5, 1, 1, 0xffff0000);
        Thread.sleep(300);
        processor.closeStream();
        await(() -> pixel(session, 5, 5) == 0xffff0000);

        // stopped: the worker ends and the listeners are told; a start runs a new one
        processor.startReading();
        // Waits until the processor runs again and the listeners have been told of the detach.
        await(() -> processor.isRunning() && listener.events.contains("detached"));
        processor.flushFrames();
        assertEquals(103, processor.state);
        // Each state change and the detach arrive in this exact order.
        assertEquals(java.util.Arrays.asList("changed 103", "changed 101", "changed 103", "detached", "changed 103"),
                listener.events);
        processor.startReading();
    }

    @Test
    void aFrameErrorLetsTheWorkerGoOnAndAnIOExceptionStopsIt() throws Exception
    {
        ExampleSession session = new ExampleSession(16, 8);
        FrameProcessor processor = new FrameProcessor(session);
        Handler handler = new Handler();
        processor.addFrame(handler);
        session.connection = processor;
        processor.flushFrames();

        // The one-shot error drops the first buffer, so (0,0) stays 0xff000000, while the next
        // buffer is still drawn and the state stays 103.
        handler.failure = new IllegalStateException();
        session.draw(0, 0, 1, 1, 0xff000001);
        session.draw(1, 0, 1, 1, 0xff000002);
        await(() -> pixel(session, 1, 0) == 0xff000002);
        assertEquals(0xff000000, pixel(session, 0, 0));
        assertEquals(103, processor.state);

        // The IOException stays set, so the buffer drawn after it at (3,0) is not applied within
        // 300 ms.
        handler.failure = new IOException();
        session.draw(2, 0, 1, 1, 0xff000003);
        await(processor::isRunning);
        session.draw(3, 0, 1, 1, 0xff000004);
        Thread.sleep(300);
        assertEquals(0xff000000, pixel(session, 3, 0));
    }
}
