package unnamed;

import androidx.appcompat.widget.Toolbar;

/** The toolbar behind the action bar, with its title state and display options. */
public final class ToolbarActionBar {

    public final Toolbar toolbar;
    public final int displayOptions;
    public boolean titleSet;
    public CharSequence title;

    public ToolbarActionBar(Toolbar toolbar, int displayOptions) {
        this.toolbar = toolbar;
        this.displayOptions = displayOptions;
    }
}
