// Stand-in for com.facebook.android.crypto.keychain.AndroidConceal of Facebook Conceal. The
// served Conceal AAR's native code (libfb, libconcealjni) is built for Android and cannot load
// on a JVM, so its encrypt/decrypt fail there. Own code written from the app's calls; real encryption through
// javax.crypto (AES-GCM).
package com.facebook.android.crypto.keychain;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.keychain.KeyChain;

public class AndroidConceal {

    private static AndroidConceal instance;

    private AndroidConceal() {
    }

    public static synchronized AndroidConceal get() {
        if (instance == null) {
            instance = new AndroidConceal();
        }
        return instance;
    }

    /** A Crypto that takes its key from keyChain. */
    public Crypto createDefaultCrypto(KeyChain keyChain) {
        return new Crypto(keyChain);
    }
}
