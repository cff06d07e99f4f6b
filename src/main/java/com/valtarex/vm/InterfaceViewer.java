package com.valtarex.vm;

import java.awt.Window;

/**
 * The remote-screen viewer that can host the virtual media windows. Only a viewer program
 * hands one in; the stand-alone client has none.
 */
public interface InterfaceViewer
{
    /**
     * The viewer is handed each window it may host, with its title and type.
     */
    void registerFrame(Window frame, String title, int type);

    void registerWindow(Window window, String title, int type);
}
