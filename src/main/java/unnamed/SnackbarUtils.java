package unnamed;

import android.view.View;

import androidx.core.view.ViewCompat;

/** ViewCompat.setAccessibilityPaneTitle: announces a new screen title. */
public final class SnackbarUtils {

    private SnackbarUtils() {
    }

    public static void showSnackbar(View view, CharSequence title) {
        ViewCompat.setAccessibilityPaneTitle(view, title);
    }
}
