package com.valtarex.kvm.comm.ssl;

/**
 * Makes the session's encoder.
 */
public class EncoderFactory
{
    public static Dimension2 create()
    {
        // Returns a new zero-size Dimension2 on every call.
        return new Dimension2(0, 0);
    }
}
