/*
 * Turns a click on one of the E2E setup's mode buttons into a mode change on the activity, chosen
 * by the kind fixed at construction. Kinds 0, 1 and 3 log the click under their own name and then
 * apply a named mode with the shared preferences; kind 2 leaves both steps to setupDefaultMode.
 */
package unnamed;

import android.content.SharedPreferences;
import android.view.View;

import ru.welleria.app.ui.setup.E2ESetupActivity;

/**
 * The E2E setup's mode buttons: 0 paranoid with a generated key, 1 paranoid with an entered key,
 * 2 the default mode, 3 the limited mode.
 */
public final class ModeClickListener implements View.OnClickListener {

    private final E2ESetupActivity activity;
    private final SharedPreferences prefs;
    private final int kind;

    public ModeClickListener(E2ESetupActivity activity, SharedPreferences prefs, int kind) {
        this.activity = activity;
        this.prefs = prefs;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                // Kinds 0 and 1 differ only in the logged name; both apply the same paranoid mode.
                E2ESetupActivity.logClick("generatedKeyDone");
                E2ESetupActivity.applyE2eMode(activity, prefs, "paranoid");
                break;
            case 1:
                E2ESetupActivity.logClick("enteredKeyDone");
                E2ESetupActivity.applyE2eMode(activity, prefs, "paranoid");
                break;
            case 2:
                E2ESetupActivity.setupDefaultMode(activity, prefs);
                break;
            case 3:
                E2ESetupActivity.logClick("limitedMode");
                E2ESetupActivity.applyE2eMode(activity, prefs, "limited");
                break;
            default:
                throw new IllegalStateException("mode " + kind);
        }
    }
}
