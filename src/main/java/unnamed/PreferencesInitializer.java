/*
 * Lazily supplies the app-wide inlo_prefs file in private mode to a permission screen, reaching it
 * through the activity cast to Context at call time.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.functions.Function0;

/** The permission screens' lazy preferences (cases 2 camera, 4 location, 5 microphone): the app's inlo_prefs. */
public final class PreferencesInitializer implements Function0<SharedPreferences> {

    private final Object activity;
    private final int kind;

    public PreferencesInitializer(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public SharedPreferences invoke() {
        switch (kind) {
            case 2:
            case 4:
            case 5:
                // Any kind other than these three throws on first access, not when the initializer
                // is built.
                return ((Context) activity).getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE);
            default:
                throw new IllegalStateException("preferences " + kind);
        }
    }
}
