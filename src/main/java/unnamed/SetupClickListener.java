/*
 * Switches the E2E setup to its key panel, ready for a new key. A click logs the action and shows
 * only the target view among the given ones. It then puts the generate hint in the status line and
 * disables done.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.welleria.app.R;
import ru.welleria.app.ui.setup.E2ESetupActivity;

/** The own-key card's "new key" button: shows only the key panel, ready for a new key. */
public final class SetupClickListener implements View.OnClickListener {

    private final View target;
    private final E2ESetupActivity activity;
    private final TextView status;
    private final Button done;
    private final View a;
    private final View b;
    private final View c;
    private final View e;

    public SetupClickListener(View target, E2ESetupActivity activity, TextView status, Button done, View a, View b, View c, View e) {
        this.target = target;
        this.activity = activity;
        this.status = status;
        this.done = done;
        this.a = a;
        this.b = b;
        this.c = c;
        this.e = e;
    }

    @Override
    public void onClick(View view) {
        E2ESetupActivity.logClick("generatePanel");
        // target is passed both among the views and as the last argument, the one left visible, in
        // the same way that VisibilityClickListener calls showOnlyView.
        E2ESetupActivity.showOnlyView(a, b, c, target, e, target);
        status.setText(activity.getString(R.string.e2e_generate_hint));
        // Disabling drops any enabled state from an earlier key, so done waits for a new generate
        // or check click that passes ProfileClickListener.shown.
        done.setEnabled(false);
    }
}
