package unnamed;

import android.view.View;

import ru.welleria.app.ui.setup.E2ESetupActivity;

/**
 * The E2E setup's navigation buttons: each shows only its own card or panel, the first view given
 * (0 and 1 back to the own-key card, 2 the own-key card, 3 and 5 back to the mode choice, 4 the
 * key entry card).
 */
public final class VisibilityClickListener implements View.OnClickListener {

    private final View target;
    private final View b;
    private final View c;
    private final View d;
    private final View e;
    private final int kind;

    public VisibilityClickListener(View target, View b, View c, View d, View e, int kind) {
        this.target = target;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                E2ESetupActivity.logClick("generateBack");
                break;
            case 1:
                E2ESetupActivity.logClick("enterBack");
                break;
            case 2:
                E2ESetupActivity.logClick("ownKey");
                break;
            case 3:
                E2ESetupActivity.logClick("ownKeyToChoice");
                break;
            case 4:
                E2ESetupActivity.logClick("enterKey");
                break;
            case 5:
                E2ESetupActivity.logClick("enterToChoice");
                break;
            default:
                throw new IllegalStateException("click " + kind);
        }
        E2ESetupActivity.showOnlyView(target, b, c, d, e, target);
    }
}
