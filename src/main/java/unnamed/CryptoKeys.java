/*
 * Makes a new X25519 key pair on each call, through one shared libsodium binding.
 */
package unnamed;

import com.goterl.lazysodium.SodiumJava;

/** Makes the device's identity keys: an X25519 pair from libsodium. */
public final class CryptoKeys {

    private static final SodiumJava SODIUM = new SodiumJava();

    private CryptoKeys() {
    }

    public static IdentityKeyPair generate() {
        // crypto_box_keypair fills both 32-byte arrays in place and returns nonzero on failure,
        // which throws instead of handing back unfilled arrays.
        byte[] publicKey = new byte[32];
        byte[] privateKey = new byte[32];
        if (SODIUM.crypto_box_keypair(publicKey, privateKey) != 0) {
            throw new IllegalStateException("crypto_box_keypair failed");
        }
        return new IdentityKeyPair(publicKey, privateKey);
    }
}
