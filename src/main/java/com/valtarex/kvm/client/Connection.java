/*
 * Declares the connection a session drives: AbstractSession.send queues each outgoing frame
 * through addFrame, and refresh calls startReading. The remaining methods cover buffers, timeouts,
 * blocking, byte counters, size and disconnecting.
 */
package com.valtarex.kvm.client;

public interface Connection
{
    void addFrame(Frame2 frame);
    
    
    int getFrameCount();
    
    
    Frame2 getFrame(int index); 
    
    
    void setTimeout(int time);
    
    
    void flushFrames();
    
    
    void closeStream();
    
    
    void startReading();
    
    
    void setBlocking(boolean isBlocking);
    
    
    void stopReading();
    
    
    Buffer findFrame(Class filter);
    
    
    void resetStream();
    
    
    void setBuffer(Buffer buffer);
    
    
    Buffer getBuffer();
    
    
    void setLimit(int limit);

    
    long getBytesRead();


    long getBytesWritten();


    int getWidth();


    int getHeight();
    
    
    void disconnect();
}
