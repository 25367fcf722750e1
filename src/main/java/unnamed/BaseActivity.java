package unnamed;

import androidx.appcompat.app.ActionBar;

/** The base of the app's screens that have an action bar. */
public class BaseActivity extends BaseComposeActivity {

    /** The toolbar state last handed out, whose titleSet keeps the window title off the toolbar. */
    private ToolbarActionBar toolbarState;

    /** The decor action bar and its toolbar, or null when the theme has none. */
    public ActionBarWrapper getActionBarWrapper() {
        ActionBar bar = getSupportActionBar();
        if (bar == null) return null;
        toolbarState = new ToolbarActionBar(findViewById(androidx.appcompat.R.id.action_bar), bar.getDisplayOptions());
        return new ActionBarWrapper(bar.getThemedContext(), toolbarState);
    }

    /** Like the toolbar's setWindowTitle: a title set on the toolbar itself is not replaced by the window title. */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        if (toolbarState == null || !toolbarState.titleSet) super.onTitleChanged(title, color);
    }

}
