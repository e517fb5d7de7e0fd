// Stand-in for com.facebook.crypto.CryptoConfig of Facebook Conceal. The served Conceal AAR's
// native code (libfb, libconcealjni) is built for Android and cannot load on a JVM, so its
// encrypt/decrypt fail there. Own code written from the app's calls; real encryption through
// javax.crypto (AES-GCM).
package com.facebook.crypto;

public enum CryptoConfig {
    KEY_128(16),
    KEY_256(32);

    /** The cipher key length in bytes. */
    public final int keyLength;

    CryptoConfig(int keyLength) {
        this.keyLength = keyLength;
    }
}
