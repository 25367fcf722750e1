/*
 * Holds direct references to the views of the activity_auth layout, so screen code can reach them
 * without looking each one up itself. The static inflate builds the layout without a parent and
 * hands its root to the private constructor, which finds each field once by id. getRoot then
 * returns that root for the activity to display. The error panel is the only field that is kept as
 * a nested binding rather than as the found view.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.welleria.app.R;

/** The views of the other version's login screen (layout activity_auth). */
public final class ActivityAuthBinding {
    /**
     * The inflated layout's top-level container; it is private and reachable only through getRoot.
     */
    private final FrameLayout rootView;
    public final ScrollView scrollView;
    public final TextView topBanner;
    public final TextView headerText;
    public final TextView subtitleText;
    public final MaterialCardView statusCard;
    public final AuthErrorPanelBinding errorPanel;
    public final TextView registerHeader;
    public final LinearLayout choiceLayout;
    public final Button childModeButton;
    public final Button parentModeButton;
    public final Button loginButton;
    public final Button registerButton;
    public final Button pairCodeButton;
    public final Button googleButton;
    public final Button vkButton;
    public final Button yandexButton;
    public final LinearLayout loginLayout;
    public final EditText loginInput;
    public final Button loginSubmitButton;
    public final Button loginForgotPassword;
    public final Button forgotPasswordButton;
    public final Button backButton;
    public final LinearLayout registerStepsLayout;
    public final TextView stepCounterText;
    public final View stepDot1;
    public final View stepDot2;
    public final View stepDot3;
    public final TextView stepDescriptionText;
    public final LinearLayout registerStep1Layout;
    /**
     * These role cards, like statusCard, are typed as MaterialCardView, so the layout must declare
     * that class or a subclass for the assignment to pass its cast.
     */
    public final MaterialCardView childRoleCard;
    public final MaterialCardView parentRoleCard;
    public final Spinner countrySpinner;
    public final Button registerGoogleButton;
    public final LinearLayout registerStep2Layout;
    public final TextView registerNameLabel;
    public final TextInputLayout registerNameLayout;
    public final TextInputEditText registerNameInput;
    public final LinearLayout registerLoginLayout;
    public final LinearLayout registerStep3Layout;
    public final TextView registerReviewText;
    public final CheckBox termsCheckBox;
    public final Button termsButton;
    public final Button privacyButton;
    public final Button registerPrevButton;
    public final Button registerNextButton;
    public final Button registerFinishButton;
    public final LinearLayout registerLayout;
    public final Button haveAccountButton;
    public final Button registerCancelButton;
    public final Button registerBackButton;
    public final FrameLayout progressOverlay;

    /**
     * Every lookup searches under root, so these ids must be found in activity_auth. The generic
     * findViewById takes its type from the field it is assigned to, so a view of the wrong class
     * fails with a ClassCastException at that assignment.
     */
    private ActivityAuthBinding(FrameLayout root) {
        this.rootView = root;
        this.scrollView = root.findViewById(R.id.scrollView);
        this.topBanner = root.findViewById(R.id.topBanner);
        this.headerText = root.findViewById(R.id.headerText);
        this.subtitleText = root.findViewById(R.id.subtitleText);
        this.statusCard = root.findViewById(R.id.statusCard);
        // The panel view is found first and then handed to AuthErrorPanelBinding.bind, and the
        // field stores the result of that call rather than the panel view itself.
        this.errorPanel = AuthErrorPanelBinding.bind(root.findViewById(R.id.errorPanel));
        this.registerHeader = root.findViewById(R.id.registerHeader);
        this.choiceLayout = root.findViewById(R.id.choiceLayout);
        this.childModeButton = root.findViewById(R.id.childModeButton);
        this.parentModeButton = root.findViewById(R.id.parentModeButton);
        this.loginButton = root.findViewById(R.id.loginButton);
        this.registerButton = root.findViewById(R.id.registerButton);
        this.pairCodeButton = root.findViewById(R.id.pairCodeButton);
        this.googleButton = root.findViewById(R.id.googleButton);
        this.vkButton = root.findViewById(R.id.vkButton);
        this.yandexButton = root.findViewById(R.id.yandexButton);
        this.loginLayout = root.findViewById(R.id.loginLayout);
        this.loginInput = root.findViewById(R.id.loginInput);
        this.loginSubmitButton = root.findViewById(R.id.loginSubmitButton);
        this.loginForgotPassword = root.findViewById(R.id.loginForgotPassword);
        this.forgotPasswordButton = root.findViewById(R.id.forgotPasswordButton);
        this.backButton = root.findViewById(R.id.backButton);
        this.registerStepsLayout = root.findViewById(R.id.registerStepsLayout);
        this.stepCounterText = root.findViewById(R.id.stepCounterText);
        this.stepDot1 = root.findViewById(R.id.stepDot1);
        this.stepDot2 = root.findViewById(R.id.stepDot2);
        this.stepDot3 = root.findViewById(R.id.stepDot3);
        this.stepDescriptionText = root.findViewById(R.id.stepDescriptionText);
        this.registerStep1Layout = root.findViewById(R.id.registerStep1Layout);
        this.childRoleCard = root.findViewById(R.id.childRoleCard);
        this.parentRoleCard = root.findViewById(R.id.parentRoleCard);
        this.countrySpinner = root.findViewById(R.id.countrySpinner);
        this.registerGoogleButton = root.findViewById(R.id.registerGoogleButton);
        this.registerStep2Layout = root.findViewById(R.id.registerStep2Layout);
        this.registerNameLabel = root.findViewById(R.id.registerNameLabel);
        this.registerNameLayout = root.findViewById(R.id.registerNameLayout);
        this.registerNameInput = root.findViewById(R.id.registerNameInput);
        this.registerLoginLayout = root.findViewById(R.id.registerLoginLayout);
        this.registerStep3Layout = root.findViewById(R.id.registerStep3Layout);
        this.registerReviewText = root.findViewById(R.id.registerReviewText);
        this.termsCheckBox = root.findViewById(R.id.termsCheckBox);
        this.termsButton = root.findViewById(R.id.termsButton);
        this.privacyButton = root.findViewById(R.id.privacyButton);
        this.registerPrevButton = root.findViewById(R.id.registerPrevButton);
        this.registerNextButton = root.findViewById(R.id.registerNextButton);
        this.registerFinishButton = root.findViewById(R.id.registerFinishButton);
        this.registerLayout = root.findViewById(R.id.registerLayout);
        this.haveAccountButton = root.findViewById(R.id.haveAccountButton);
        this.registerCancelButton = root.findViewById(R.id.registerCancelButton);
        this.registerBackButton = root.findViewById(R.id.registerBackButton);
        this.progressOverlay = root.findViewById(R.id.progressOverlay);
    }

    /**
     * This is the view to pass to setContentView. The fields above point into this same tree, so
     * changes made through them are seen only while this root is the one on screen.
     */
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with a null parent and attachToRoot false, so the root is not added to any
     * container and the caller must attach it. The cast requires the top element of activity_auth
     * to be a FrameLayout.
     */
    public static ActivityAuthBinding inflate(LayoutInflater inflater) {
        return new ActivityAuthBinding((FrameLayout) inflater.inflate(R.layout.activity_auth, null, false));
    }
}
