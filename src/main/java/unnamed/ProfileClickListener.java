package unnamed;

import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.welleria.app.R;
import ru.welleria.app.ui.setup.E2ESetupActivity;

/** The key entry card's check button (case 0): a typed Base64 key of 32 bytes is stored and shown. */
public final class ProfileClickListener implements View.OnClickListener {

    private final EditText input;
    private final E2ESetupActivity activity;
    private final Button done;
    private final TextView status;
    private final int kind;

    public ProfileClickListener(EditText input, E2ESetupActivity activity, Button done, TextView status, int kind) {
        this.input = input;
        this.activity = activity;
        this.done = done;
        this.status = status;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: {
                E2ESetupActivity.logClick("checkKey");
                byte[] seed;
                try {
                    seed = Base64.decode(input.getText().toString().trim(), Base64.NO_WRAP);
                } catch (IllegalArgumentException e) {
                    seed = null;
                }
                // An X25519 private key is 32 bytes; libsodium reads that many.
                if (seed == null || seed.length != 32) {
                    status.setText(activity.getString(R.string.e2e_seed_invalid));
                    done.setEnabled(false);
                    return;
                }
                E2ESetupActivity.displaySeed(activity, status, seed);
                done.setEnabled(shown(status, seed));
                break;
            }
            default:
                throw new IllegalStateException("click " + kind);
        }
    }

    /** Whether displaySeed showed the seed, which it does only once the seed is stored. */
    static boolean shown(TextView status, byte[] seed) {
        return Base64.encodeToString(seed, Base64.NO_WRAP).equals(status.getText().toString());
    }
}
