package unnamed;

import kotlin.collections.CollectionsKt;

/** Kotlin's joinToString; a null prefix, postfix or truncation mark takes its default. */
public final class CollectionsJoinKt {

    private CollectionsJoinKt() {
    }

    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
                                      CharSequence postfix, CharSequence truncated, int mask) {
        return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix,
                postfix == null ? "" : postfix, -1, truncated == null ? "..." : truncated, null);
    }
}
