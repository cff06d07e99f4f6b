package com.valtarex.kvm.client.codec;

/**
 * Decodes what a session receives.
 */
public interface Decoder
{
}
