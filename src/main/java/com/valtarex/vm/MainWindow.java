/*
 * Holds one program-wide Window in a static field; it is null until setMainWindow is called.
 */
package com.valtarex.vm;

import java.awt.Window;

//! Holds the window the program opened
public class MainWindow
{
    private static Window m_mainWindow;

    public static Window getMainWindow()
    {
        return m_mainWindow;
    }

    public static void setMainWindow(Window window)
    {
        m_mainWindow = window;
    }
}
