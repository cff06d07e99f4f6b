/*
 * Tests that a session reports property changes, sink swaps, frame attachment, opening and closing
 * to its listeners, in that order. The first test registers one recorder twice and sets properties
 * both loudly and quietly. It then installs input handlers, opens and closes the session, removes
 * the recorder and checks that nothing more arrives. The second test checks that a DefaultSession
 * stores a new sink without binding it to itself or telling listeners.
 */
package com.valtarex.kvm.client;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.valtarex.kvm.example.ViewerExample.ExampleSession;
import com.valtarex.kvm.render.listener.SessionAdapter;

class SessionTest
{
    /**
     * Records each callback as a short string, so one list comparison checks both which events
     * arrived and their order.
     */
    static class Recorder extends SessionAdapter
    {
        final List<String> events = new ArrayList<>();

        public void viewChanged(Viewer target)
        {
            events.add("opened");
        }

        public void viewAttached(Viewer view, Frame2 frame)
        {
            events.add("frame " + frame.getClass().getSimpleName());
        }

        public void viewSwapped(Viewer view, SessionHandler oldHandler, SessionHandler newHandler)
        {
            // Records whether the old handler was null, so the first sink set on a fresh session
            // appears as "sink true ...".
            events.add("sink " + (oldHandler == null) + " " + newHandler.getClass().getSimpleName());
        }

        public void viewDetached(Viewer view)
        {
            events.add("closed");
        }

        public void propertyChange(PropertyChangeEvent event)
        {
            events.add(event.getPropertyName() + "=" + event.getNewValue());
        }
    }

    @Test
    void listenersAreToldOfPropertiesSinkFrameOpenAndClose()
    {
        ExampleSession session = new ExampleSession(8, 8);
        Recorder recorder = new Recorder();
        session.addListener(recorder);
        // The second registration must not double the delivery: the expected list below holds each
        // event exactly once.
        session.addListener(recorder);
        session.setProperty("depth", 16);
        // The quiet setter stores a string but fires nothing. No "depth=24" entry appears, yet
        // getIntProperty still parses the value to 24.
        session.setPropertyQuietly("depth", "24");
        assertEquals(24, session.getIntProperty("depth", 0).intValue());
        // An absent key yields the supplied default, here 7.
        assertEquals(7, session.getIntProperty("missing", 7).intValue());
        assertEquals("24", session.getPropertyString("depth"));

        InputController input = new InputController();
        session.setSink(input);
        // Setting a sink on the example session points the sink back at that session, unlike the
        // DefaultSession case below.
        assertSame(session, input.view);
        MouseForwarder mouse = new MouseForwarder();
        KeyHandler keys = new KeyHandler();
        session.mouseHandler = mouse;
        session.keyHandler = keys;
        session.open();
        session.notifyClosed();
        assertEquals(Arrays.asList("depth=16", "sink true InputController", "frame RectHandler", "opened", "closed"),
                recorder.events);

        // on open the input handlers get the pointer handler and the channel, and input is enabled
        assertSame(session.getPointerHandler(), mouse.pointerHandler);
        assertSame(session.getChannel(), keys.target);
        assertTrue(input.enabled);
        session.connection.startReading();

        session.removeListener(recorder);
        // The recorder is gone, so this change adds nothing and the list keeps its five events.
        session.setProperty("depth", 32);
        assertEquals(5, recorder.events.size());
    }

    @Test
    void defaultSessionKeepsItsSinkQuietly()
    {
        DefaultSession session = new DefaultSession();
        Recorder recorder = new Recorder();
        session.addListener(recorder);
        InputController input = new InputController();
        session.setSink(input);
        assertSame(input, session.getSink());
        // A DefaultSession leaves input.view null and fires no sink event, so the recorder stays
        // empty.
        assertNull(input.view);
        assertTrue(recorder.events.isEmpty());
        assertNull(session.getChannel());
    }
}
