/*
 * Finds the code dialog's views once, under the LinearLayout root that inflate creates from
 * dialog_code. The binding only looks views up. Setting text, errors and enabled state is left to
 * its users, such as CodeDialogController.
 */
package unnamed;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import ru.welleria.app.R;

/** The views of the code dialog (layout dialog_code): login step, code step and status. */
public final class DialogCodeBinding {
    private final LinearLayout rootView;
    public final LinearLayout loginSection;
    /**
     * A plain EditText, so CodeDialogController's setLoginError uses EditText.setError and shows
     * the error on the field itself.
     */
    public final EditText loginInput;
    public final LinearLayout codeSection;
    public final TextView descriptionText;
    public final EditText codeInput;
    /**
     * The Material wrapper, not an EditText. Its text field is reached through it with
     * getEditText.
     */
    public final TextInputLayout newPasswordLayout;
    public final TextView statusText;
    public final TextView serverMessageText;
    public final Button sendCodeButton;

    private DialogCodeBinding(LinearLayout root) {
        this.rootView = root;
        this.loginSection = root.findViewById(R.id.loginSection);
        this.loginInput = root.findViewById(R.id.loginInput);
        this.codeSection = root.findViewById(R.id.codeSection);
        this.descriptionText = root.findViewById(R.id.descriptionText);
        this.codeInput = root.findViewById(R.id.codeInput);
        this.newPasswordLayout = root.findViewById(R.id.newPasswordLayout);
        this.statusText = root.findViewById(R.id.statusText);
        this.serverMessageText = root.findViewById(R.id.serverMessageText);
        this.sendCodeButton = root.findViewById(R.id.sendCodeButton);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogCodeBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the caller sets the root as the dialog's view. The cast
        // requires the layout's root element to be a LinearLayout, or it throws
        // ClassCastException.
        return new DialogCodeBinding((LinearLayout) inflater.inflate(R.layout.dialog_code, null, false));
    }
}
