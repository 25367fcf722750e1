package unnamed;

import android.content.Context;

/** The action bar's themed context and its toolbar. */
public final class ActionBarWrapper {

    public final Context context;
    public final Object bar;

    public ActionBarWrapper(Context context, Object bar) {
        this.context = context;
        this.bar = bar;
    }
}
