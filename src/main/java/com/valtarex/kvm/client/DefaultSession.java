package com.valtarex.kvm.client;

import java.io.IOException;

public class DefaultSession extends AbstractSession
{
    public DefaultSession()
    {
        super();
    }


    public void flush() throws IOException
    {}


    public void open() throws IOException
    {}


    public Cursor2 getChannel()
    {
        return null;
    }


    public PointerHandler getPointerHandler()
    {
        return null;
    }


    /**
     * <p>
     * Stores the SessionHandler without passing this session to it and without notifying
     * the listeners.
     * </p>
     * 
     * @param sh SessionHandler to replace old SessionHandler with.
     */
    public void setSink( SessionHandler sh )
    {
        this.sink = sh;
    }


    public void setReady( boolean isReady )
    {

    }


    public int handleEvent( int type, Object state, Object other ) throws IOException
    {
        return 0;
    }


    public Keyboard getKeyboard()
    {
        return null;
    }

}
