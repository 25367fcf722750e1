package unnamed;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/** Kotlin's arrayListOf. */
public final class ListUtils {

    private ListUtils() {
    }

    public static ArrayList toArrayList(Object... items) {
        return CollectionsKt.arrayListOf(items);
    }
}
