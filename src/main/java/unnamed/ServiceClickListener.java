/*
 * Handles the generate button on the E2E setup's key panel. For kind 0 a click draws 32 random
 * bytes from the activity's libsodium instance and passes them to displaySeed. The done button is
 * then enabled only if the status line reads back the seed's Base64. Any other kind throws
 * IllegalStateException.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.goterl.lazysodium.LazySodiumJava;

import ru.welleria.app.ui.setup.E2ESetupActivity;

/** The key panel's generate button (case 0): a new 32-byte key, stored, shown and copied. */
public final class ServiceClickListener implements View.OnClickListener {

    private final E2ESetupActivity activity;
    private final Button done;
    private final TextView status;
    private final int kind;

    public ServiceClickListener(E2ESetupActivity activity, Button done, TextView status, int kind) {
        this.activity = activity;
        this.done = done;
        this.status = status;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: {
                E2ESetupActivity.logClick("generateKey");
                // 32 bytes matches the length ProfileClickListener demands of a typed key, so both
                // paths hand displaySeed a seed of the same size.
                byte[] seed = ((LazySodiumJava) activity.cryptoHelper.getValue()).randomBytesBuf(32);
                E2ESetupActivity.displaySeed(activity, status, seed);
                // The check reads the status text rather than trusting the call above, so done
                // stays disabled if displaySeed left something other than the seed there.
                done.setEnabled(ProfileClickListener.shown(status, seed));
                break;
            }
            default:
                throw new IllegalStateException("click " + kind);
        }
    }
}
