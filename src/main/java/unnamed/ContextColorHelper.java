package unnamed;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** ContextCompat.getColor. */
public final class ContextColorHelper {

    private ContextColorHelper() {
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
