// Stand-in for com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain of Facebook
// Conceal. The served Conceal AAR's native code cannot load on a JVM. Own code: the cipher key is
// made once with SecureRandom and kept, Base64-encoded, in the app's shared preferences.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

public class SharedPrefsBackedKeyChain implements KeyChain {

    private static final String CIPHER_KEY_PREF = "cipher_key";

    private final SharedPreferences prefs;
    private final CryptoConfig config;

    public SharedPrefsBackedKeyChain(Context context, CryptoConfig config) {
        this.prefs = context.getSharedPreferences("crypto." + config.name(), Context.MODE_PRIVATE);
        this.config = config;
    }

    @Override
    public synchronized byte[] getCipherKey() {
        String stored = prefs.getString(CIPHER_KEY_PREF, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = new byte[config.keyLength];
        new SecureRandom().nextBytes(key);
        prefs.edit().putString(CIPHER_KEY_PREF, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        return key;
    }
}
