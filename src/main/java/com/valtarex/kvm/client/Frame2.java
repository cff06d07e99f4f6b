/*
 * Declares a frame that AbstractSession.send passes to the connection and then to every listener's
 * viewAttached; it carries a screen, a connection, options, readiness and a readable code.
 */
package com.valtarex.kvm.client;

import com.valtarex.kvm.comm.ssl.ConnectionOptions;

import java.io.IOException;

public interface Frame2
{
    Screen getScreen();


    void setScreen(Screen aScreen);
    
    
    int readCode() throws IOException, ProtocolException;

    
    void setReady(boolean isReady);
    
    
    void setOptions(ConnectionOptions options);
    
    
    void setConnection(Connection connection);
    
    int getState();
}
