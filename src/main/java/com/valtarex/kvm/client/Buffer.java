/*
 * Declares a buffer that exposes its byte data and a length.
 */
package com.valtarex.kvm.client;

public interface Buffer
{
    int getLength();
    
    byte[] getData();
}
