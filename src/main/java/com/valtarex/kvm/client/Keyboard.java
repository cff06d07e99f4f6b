/*
 * Takes back a used Buffer and finds a Buffer by its Class.
 */
package com.valtarex.kvm.client;

public interface Keyboard {
    void setBuffer(Buffer buffer);

    Buffer findFrame(Class type);
}
