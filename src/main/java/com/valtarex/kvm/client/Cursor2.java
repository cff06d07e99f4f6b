/*
 * Declares a sink that takes a KeyFilter handler and sends ints, bytes and key presses and
 * releases, each able to throw IOException.
 */
package com.valtarex.kvm.client;

import com.valtarex.kvm.render.listener.KeyFilter;

import java.io.IOException;

public interface Cursor2 {
    void setHandler(KeyFilter handler);

    void writeInt(int value) throws IOException;

    void writeByte(int value) throws IOException;

    void press(int key) throws IOException;

    void release(int key) throws IOException;
}
