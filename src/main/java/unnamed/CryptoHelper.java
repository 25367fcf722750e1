package unnamed;

import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.SodiumJava;

/** libsodium through lazysodium-java, with the raw bindings at hand as {@code sodium}. */
public final class CryptoHelper extends LazySodiumJava {

    public final SodiumJava sodium;

    public CryptoHelper(SodiumJava sodium) {
        super(sodium);
        this.sodium = sodium;
    }

    public byte[] randomBytes(int size) {
        return randomBytesBuf(size);
    }
}
