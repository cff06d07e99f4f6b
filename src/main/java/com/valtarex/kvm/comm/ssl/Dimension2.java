package com.valtarex.kvm.comm.ssl;

import java.awt.Dimension;

/**
 * A size that can log what is done with it.
 */
public class Dimension2 extends Dimension
{
    public Dimension2(int width, int height)
    {
        super(width, height);
    }

    /**
     * Writes the message at INFO through the shared Log.
     */
    public void log(String message)
    {
        Logger.getInstance().log(message);
    }
}
