package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's String.replace. */
public final class StringsReplaceKt {

    private StringsReplaceKt() {
    }

    public static String replace(String text, String oldValue, String newValue) {
        return StringsKt.replace(text, oldValue, newValue, false);
    }
}
