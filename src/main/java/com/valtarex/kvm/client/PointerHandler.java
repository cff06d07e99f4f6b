/*
 * Takes pointer events for the remote side as x and y positions: moves, entering and leaving, and
 * presses and releases with a scroll amount, three button states and a click count; any call may
 * throw IOException.
 */
package com.valtarex.kvm.client;

import java.io.IOException;

/**
 * Takes the pointer's moves and buttons for the remote machine.
 */
public interface PointerHandler
{
    void move(int x, int y) throws IOException;

    void enter(int x, int y) throws IOException;

    void exit(int x, int y) throws IOException;

    void press(int x, int y, int scroll, boolean button1, boolean button2, boolean button3, int clicks) throws IOException;

    void release(int x, int y, int scroll, boolean button1, boolean button2, boolean button3, int clicks) throws IOException;
}
