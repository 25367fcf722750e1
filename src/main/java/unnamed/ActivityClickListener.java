package unnamed;

import android.view.View;

import ru.welleria.app.ui.permissions.ChildLocationPermissionActivity;

/** Buttons of two screens: 0 skips the location step. */
public final class ActivityClickListener implements View.OnClickListener {

    private final Object activity;
    private final int kind;

    public ActivityClickListener(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                ((ChildLocationPermissionActivity) activity).saveChoiceAndFinish();
                break;
            default:
                throw new IllegalStateException("click " + kind);
        }
    }
}
