package unnamed;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's intrinsics, and the location step's flag. */
public final class KotlinIntrinsicsKt {

    /** Set once the child's location step is done. */
    public static boolean locationDone;

    private KotlinIntrinsicsKt() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    public static void throwUninitialized(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }

    public static void throwUninitializedPropertyAccessException(String propertyName) {
        throwUninitialized(propertyName);
    }
}
