// Stand-in for com.facebook.crypto.exception.CryptoInitializationException of Facebook Conceal.
// The served Conceal AAR's native code cannot load on a JVM. Own code: the cipher could not be
// set up.
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {

    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
