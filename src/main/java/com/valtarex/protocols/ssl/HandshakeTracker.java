/*
 * Records, through a JSSE handshake listener, whether an SSL handshake has finished, so that
 * another thread can poll isCompleted.
 */
package com.valtarex.protocols.ssl;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

public class HandshakeTracker implements HandshakeCompletedListener
{
    boolean completed = false;
    
    public void handshakeCompleted(HandshakeCompletedEvent event)
    {
        setCompleted(true);
    }
    
    /**
     * Synchronized with isCompleted so a value set on the handshake thread is seen by the polling
     * thread.
     */
    synchronized void setCompleted(boolean val)
    {
        this.completed = val;
    }
    
    public synchronized boolean isCompleted()
    {
        return completed;
    }
}
