package unnamed;

import java.util.List;

import kotlin.collections.ArraysKt;

/** Kotlin's Array.asList. */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static List<Object> asList(Object[] array) {
        return ArraysKt.asList(array);
    }
}
