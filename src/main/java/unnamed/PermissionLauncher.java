package unnamed;

import androidx.activity.result.ActivityResultLauncher;

/** Launches a registered permission request. */
public final class PermissionLauncher {

    private final ActivityResultLauncher<Object> launcher;

    public PermissionLauncher(ActivityResultLauncher<Object> launcher) {
        this.launcher = launcher;
    }

    public void launch(Object input) {
        launcher.launch(input);
    }
}
