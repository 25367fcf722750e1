/*
 * Builds a value on demand for a Function0 caller. Kind 25 yields a LazySodiumJava over a new
 * SodiumJava, a new pair on every invoke, and any other kind throws IllegalStateException.
 */
package unnamed;

import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.SodiumJava;

import kotlin.jvm.functions.Function0;

/** Lazy values: case 25 is the E2E setup screen's libsodium. */
public final class ValueFactory implements Function0<Object> {

    private final int kind;

    public ValueFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 25:
                return new LazySodiumJava(new SodiumJava());
            default:
                throw new IllegalStateException("value " + kind);
        }
    }
}
