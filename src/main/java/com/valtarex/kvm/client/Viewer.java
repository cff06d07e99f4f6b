package com.valtarex.kvm.client;

import com.valtarex.kvm.comm.ssl.Dimension2;
import com.valtarex.kvm.render.listener.SessionListener;

/**
 * A session as its displays, input and frame processing see it.
 */
public interface Viewer
{
    /**
     * This is the screen a RemoteScreen listens to and copies its pixels from.
     */
    Screen getScreen();

    Keyboard getKeyboard();

    Cursor2 getChannel();

    Dimension2 getSize();

    void setFocused(boolean focused);

    void addListener(SessionListener listener);

    void removeListener(SessionListener listener);
}
