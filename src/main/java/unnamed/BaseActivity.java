package unnamed;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.ActionBar;

/** The base of the app's screens that have an action bar, permission requests or back handling. */
public class BaseActivity extends BaseComposeActivity {

    /** The decor action bar and its toolbar, or null when the theme has none. */
    public ActionBarWrapper getActionBarWrapper() {
        ActionBar bar = getSupportActionBar();
        if (bar == null) return null;
        return new ActionBarWrapper(bar.getThemedContext(),
                new ToolbarActionBar(findViewById(androidx.appcompat.R.id.action_bar), bar.getDisplayOptions()));
    }

    @SuppressWarnings("unchecked")
    public PermissionLauncher registerPermissionCallback(ActivityResultCallback callback, ActivityResultContract contract) {
        return new PermissionLauncher(registerForActivityResult(contract, callback));
    }

    public OnBackPressedDispatcher getBackPressedDispatcher() {
        return getOnBackPressedDispatcher();
    }
}
