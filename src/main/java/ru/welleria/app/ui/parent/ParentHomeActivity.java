/*
 * Shows the parent home screen. After the base setup and window insets are applied, it reads the
 * app name and passes it to a HomeContent, which becomes this activity's Compose content. Debug
 * log lines mark each step around setContent.
 */
package ru.welleria.app.ui.parent;

import android.os.Bundle;

import unnamed.BaseComposeActivity;
import unnamed.ComposableLambda;
import unnamed.ComposeHost;
import unnamed.HomeContent;
import unnamed.Logger;
import unnamed.WindowInsetsHelper;

public final class ParentHomeActivity extends BaseComposeActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Logger.debug("ParentHomeActivity.onCreate start");
        super.onCreate(savedInstanceState);
        WindowInsetsHelper.apply(this);
        String inloAppName = getString(ru.welleria.app.R.string.app_name);
        Logger.debug("ParentHomeActivity before setContent");
        HomeContent content = new HomeContent(inloAppName, 21);
        ComposeHost.setContent(this, new ComposableLambda(-2558084, content, true));
        Logger.debug("ParentHomeActivity after setContent");
    }
}
