// Stand-in for com.facebook.crypto.keychain.KeyChain of Facebook Conceal. The served Conceal
// AAR's native code cannot load on a JVM. Own code: where a Crypto gets its key.
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

public interface KeyChain {

    /** The cipher key, made once and then kept. */
    byte[] getCipherKey() throws KeyChainException;
}
