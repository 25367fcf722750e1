package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's string helpers. */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String stripTrailing(String text, char c) {
        return StringsKt.trimEnd(text, new char[]{c});
    }
}
