/*
 * An unchecked exception that carries no message or cause.
 */
package com.valtarex.kvm.client;

public class ProtocolException extends RuntimeException {
    public ProtocolException() {
    }
}
