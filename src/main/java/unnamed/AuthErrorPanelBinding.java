/*
 * Holds the error panel's views, found once by id under the panel's root. bind casts the view it
 * is given, so a root that is not a LinearLayout throws ClassCastException.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.welleria.app.R;

/** The views of the error panel that the other version's login screen includes (layout auth_error_panel). */
public final class AuthErrorPanelBinding {
    private final LinearLayout rootView;
    public final TextView messageText;
    public final TextView detailsText;
    public final Button actionButton;
    public final Button pairCodeButton;

    private AuthErrorPanelBinding(LinearLayout root) {
        this.rootView = root;
        // findViewById returns null for an id that is not under this root, so each of these fields
        // is null if the layout lacks that id.
        this.messageText = root.findViewById(R.id.messageText);
        this.detailsText = root.findViewById(R.id.detailsText);
        this.actionButton = root.findViewById(R.id.actionButton);
        this.pairCodeButton = root.findViewById(R.id.panelPairCodeButton);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static AuthErrorPanelBinding bind(View root) {
        return new AuthErrorPanelBinding((LinearLayout) root);
    }
}
