/*
 * Toggles the E2E mode choice between its short and long form on each click, using the limited
 * button's visibility as the only state, so the other views follow whatever that button shows.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.welleria.app.R;
import ru.welleria.app.ui.setup.E2ESetupActivity;

/** The mode choice's "other modes" button: shows or hides the limited mode and its note. */
public final class ModeSwitchListener implements View.OnClickListener {

    private final E2ESetupActivity activity;
    private final Button self;
    private final TextView titleChoice;
    private final TextView titleMore;
    private final Button limited;

    public ModeSwitchListener(E2ESetupActivity activity, Button self, TextView titleChoice, TextView titleMore, Button limited) {
        this.activity = activity;
        this.self = self;
        this.titleChoice = titleChoice;
        this.titleMore = titleMore;
        this.limited = limited;
    }

    @Override
    public void onClick(View view) {
        // Anything but VISIBLE counts as hidden, so INVISIBLE also leads to showing; e.g. GONE
        // gives show true, logs moreModes and relabels the button to offer fewer modes.
        boolean show = limited.getVisibility() != View.VISIBLE;
        E2ESetupActivity.logClick(show ? "moreModes" : "fewerModes");
        limited.setVisibility(show ? View.VISIBLE : View.GONE);
        titleMore.setVisibility(show ? View.VISIBLE : View.GONE);
        titleChoice.setVisibility(show ? View.GONE : View.VISIBLE);
        self.setText(activity.getString(show ? R.string.e2e_fewer_modes : R.string.e2e_more_modes));
    }
}
