package unnamed;

/** The device's X25519 identity key pair. */
public final class IdentityKeyPair {

    public final byte[] publicKey;
    public final byte[] privateKey;

    public IdentityKeyPair(byte[] publicKey, byte[] privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
}
