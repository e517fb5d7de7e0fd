// Stand-in for com.facebook.crypto.Entity of Facebook Conceal. The served Conceal AAR's
// native code (libfb, libconcealjni) is built for Android and cannot load on a JVM, so its
// encrypt/decrypt fail there. Own code written from the app's calls; real encryption through
// javax.crypto (AES-GCM).
// An entity names what is encrypted; its name is bound to the ciphertext as associated data, so
// data encrypted for one entity does not decrypt for another.
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class Entity {

    private final String name;

    private Entity(String name) {
        this.name = name;
    }

    public static Entity create(String name) {
        return new Entity(name);
    }

    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return name.getBytes(StandardCharsets.UTF_8);
    }
}
