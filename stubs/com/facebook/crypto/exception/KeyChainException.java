// Stand-in for com.facebook.crypto.exception.KeyChainException of Facebook Conceal. The served
// Conceal AAR's native code cannot load on a JVM. Own code: a key could not be read or made.
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {

    public KeyChainException(String message) {
        super(message);
    }

    public KeyChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
