/*
 * Runs the first end-to-end encryption setup. onCreate wires a set of cards, panels and buttons to
 * listeners, then either shows only the mode-choice card or hides everything and applies the
 * default mode at once. The static helpers share the activity's lazily created LazySodiumJava
 * instance and its main-thread coroutine scope, where setupDefaultMode and the paranoid branch of
 * applyE2eMode launch their work. Identity keys and the pairing secret are stored through
 * SecureStore, while applyE2eMode writes the mode and the completion flag to the preferences it is
 * given. displaySeed copies a seed to the clipboard under a fixed label, and onDestroy removes a
 * clip with that label once the screen is finishing.
 */
package ru.welleria.app.ui.setup;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.goterl.lazysodium.LazySodiumJava;

import java.util.Arrays;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import ru.welleria.app.ui.auth.PortalActivity;

import unnamed.ActivityClickListener;
import unnamed.ApplyDefaultModeBlock;
import unnamed.ApplyParanoidModeBlock;
import unnamed.BaseActivity;
import unnamed.CryptoKeys;
import unnamed.IdentityKeyPair;
import unnamed.ModeClickListener;
import unnamed.ModeSwitchListener;
import unnamed.ProfileClickListener;
import unnamed.SecureStore;
import unnamed.ServiceClickListener;
import unnamed.SetupClickListener;
import unnamed.ValueFactory;
import unnamed.VisibilityClickListener;

/**
 * Экран первоначальной настройки E2E.
 */
public final class E2ESetupActivity extends BaseActivity {

    /**
     * Created on first use and cast to LazySodiumJava wherever it is used; it supplies random
     * bytes and the X25519 base-point multiplication.
     */
    public final Lazy<Object> cryptoHelper;
    /**
     * Bound to the main dispatcher, so launched blocks run on the UI thread and may touch views.
     */
    public final CoroutineScope scope;

    public E2ESetupActivity() {
        cryptoHelper = LazyKt.lazy(new ValueFactory(25));
        scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427360);
        // Handed to several listeners and to setupDefaultMode, so they all work on the same
        // private preferences file.
        SharedPreferences prefs = getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE);

        final View cardAutoOpen = findViewById(2131231363);
        final View panelAutoOpen = findViewById(2131231370);
        final View cardSelfGen = findViewById(2131231369);
        final View panelSelfGen = findViewById(2131231367);
        final View cardLimited = findViewById(2131231368);

        Button btnAutoOpen = findViewById(2131230846);
        Button btnSelfGen = findViewById(2131230845);
        Button btnActionContinue = findViewById(2131230852);
        btnActionContinue.setOnClickListener(new ActivityClickListener(this, 4));

        TextView titleChoice = findViewById(2131231331);
        TextView titleParanoid = findViewById(2131231330);

        Button choiceDefault = findViewById(2131230865);
        Button choiceParanoid = findViewById(2131230863);
        Button choiceLimited = findViewById(2131230864);

        choiceDefault.setOnClickListener(
            new ModeSwitchListener(this, choiceDefault, titleChoice, titleParanoid, choiceLimited));
        choiceParanoid.setOnClickListener(
            new VisibilityClickListener(cardAutoOpen, panelAutoOpen, cardSelfGen, panelSelfGen, cardLimited, 5));
        choiceLimited.setOnClickListener(
            new ModeClickListener(this, prefs, 3));

        final Button selfGenContinue = findViewById(2131230850);

        final Button ov1Continue = findViewById(2131230853);
        final Button ov1SeedToggle = findViewById(2131230856);
        final Button ov1Generate = findViewById(2131230847);
        final TextView ov1Status = findViewById(2131231199);
        final Button ov1SeedCancel = findViewById(2131230849);
        final Button ov1SeedSave = findViewById(2131230851);
        final EditText ov1ProfileId = findViewById(2131231191);

        final Button limitedContinue = findViewById(2131230848);
        final Button limitedSeedToggle = findViewById(2131230855);
        final Button limitedSave = findViewById(2131230854);

        ov1Generate.setOnClickListener(
            new ServiceClickListener(this, ov1SeedCancel, ov1Status, 0));
        ov1SeedCancel.setOnClickListener(
            new ModeClickListener(this, prefs, 0));
        ov1SeedSave.setOnClickListener(
            new VisibilityClickListener(cardSelfGen, cardAutoOpen, panelAutoOpen, panelSelfGen, cardLimited, 0));
        limitedContinue.setOnClickListener(
            new ProfileClickListener(ov1ProfileId, this, limitedSeedToggle, ov1Status, 0));
        limitedSeedToggle.setOnClickListener(
            new ModeClickListener(this, prefs, 1));
        limitedSave.setOnClickListener(
            new VisibilityClickListener(cardSelfGen, cardAutoOpen, panelAutoOpen, panelSelfGen, cardLimited, 1));
        btnAutoOpen.setOnClickListener(
            new ModeClickListener(this, prefs, 2));
        btnSelfGen.setOnClickListener(
            new VisibilityClickListener(cardSelfGen, cardAutoOpen, panelAutoOpen, panelSelfGen, cardLimited, 2));
        ov1SeedToggle.setOnClickListener(
            new VisibilityClickListener(cardAutoOpen, panelAutoOpen, cardSelfGen, panelSelfGen, cardLimited, 3));
        selfGenContinue.setOnClickListener(
            new SetupClickListener(panelSelfGen, this, ov1Status, ov1SeedCancel, cardAutoOpen, panelAutoOpen, cardSelfGen, cardLimited));
        ov1Continue.setOnClickListener(
            new VisibilityClickListener(cardLimited, cardAutoOpen, panelAutoOpen, cardSelfGen, panelSelfGen, 4));

        // С флагом show_mode_choice показываем только выбор режима,
        // а не готовим профиль по умолчанию автоматически.
        if (getIntent().getBooleanExtra("show_mode_choice", false)) {
            // The card passed as the last argument is the only one of the five left visible.
            showOnlyView(cardAutoOpen, panelAutoOpen, cardSelfGen, panelSelfGen, cardLimited, cardAutoOpen);
            return;
        }

        // Иначе скрываем все панели и сразу применяем режим по умолчанию.
        for (Object child : Arrays.asList(new View[]{cardAutoOpen, panelAutoOpen, cardSelfGen, panelSelfGen, cardLimited})) {
            ((View) child).setVisibility(View.GONE);
        }
        // Runs synchronously up to its coroutine launch, so any key generation and secret creation
        // happen on the main thread during onCreate.
        setupDefaultMode(this, prefs);
    }

    @Override
    protected void onDestroy() {
        // The seed that displaySeed copied leaves the clipboard when the setup screen closes.
        ClipboardManager cm = (ClipboardManager) getSystemService("clipboard");
        // getSystemService may return null, so both the manager and its clip description are
        // checked before use.
        ClipDescription clip = cm == null ? null : cm.getPrimaryClipDescription();
        // isFinishing excludes recreation such as rotation, and the label check leaves alone any
        // clip the user copied later.
        if (isFinishing() && clip != null && "inlo_e2e_seed_b64".equals(String.valueOf(clip.getLabel()))) {
            // clearPrimaryClip exists only from API 28; older versions overwrite the clip with
            // empty text instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip();
            else cm.setPrimaryClip(ClipData.newPlainText("", ""));
        }
        super.onDestroy();
    }

    // ── Вспомогательные методы ────────────────────────────────────────────────

    public static final void showOnlyView(View panelDefault, View choiceDefault, View choiceParanoid, View choiceLimited, View panelLimited, View target) {
        // Views are compared by reference, so only the view identical to target is shown, and a
        // target that is none of the five hides them all.
        panelDefault.setVisibility(target == panelDefault ? View.VISIBLE : View.GONE);
        choiceDefault.setVisibility(target == choiceDefault ? View.VISIBLE : View.GONE);
        choiceParanoid.setVisibility(target == choiceParanoid ? View.VISIBLE : View.GONE);
        choiceLimited.setVisibility(target == choiceLimited ? View.VISIBLE : View.GONE);
        panelLimited.setVisibility(target == panelLimited ? View.VISIBLE : View.GONE);
    }

    /**
     * Logs the call, makes sure identity keys exist, derives a device name and a pairing secret,
     * then launches ApplyDefaultModeBlock without waiting for it. Because Dispatchers.Main posts
     * the block, this method returns before the block runs.
     */
    public static final void setupDefaultMode(E2ESetupActivity activity, SharedPreferences prefs) {
        logClick("applyDefaultSimpleMode");
        ensureIdentityKeys(activity);
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
        // Example: model "Model A1" with ID "abc" gives "Model_A1_abc"; a missing ID gives
        // "Model_A1_unknown".
        String baseName = Build.MODEL.replace(" ", "_") + "_" + (deviceId == null ? "unknown" : deviceId);
        String pairingSecret = SecureStore.prefs(activity).getString("pairing_secret", null);
        // A stored non-blank secret is reused, so repeated setups keep the same pairing secret.
        if (pairingSecret == null || StringsKt.isBlank(pairingSecret)) {
            // 16 random bytes encode to 24 Base64 characters ending in "=="; only + and / are
            // replaced below, so the padding stays.
            String randomBase64 = android.util.Base64.encodeToString(((LazySodiumJava) activity.cryptoHelper.getValue()).randomBytesBuf(16), android.util.Base64.NO_WRAP);
            // Base64 в URL-безопасном алфавите
            pairingSecret = randomBase64.replace("+", "-").replace("/", "_");
            // Saved at once so the next call reuses it instead of drawing a new one.
            SecureStore.savePairingSecret(activity, pairingSecret);
        }
        BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ApplyDefaultModeBlock(baseName, pairingSecret, activity, prefs));
    }

    public static final void ensureIdentityKeys(E2ESetupActivity activity) {
        // Generation is skipped only when both keys are stored; if either one is missing, a newly
        // generated pair is saved.
        if (SecureStore.prefs(activity).contains("identity_priv_b64") && SecureStore.prefs(activity).contains("identity_pub_b64")) {
            return;
        }
        IdentityKeyPair generated = CryptoKeys.generate();
        SecureStore.saveIdentityKeys(activity, generated.publicKey, generated.privateKey);
    }

    public static final void applyE2eMode(E2ESetupActivity activity, SharedPreferences prefs, String mode) {
        // Paranoid mode always draws a fresh 16-byte secret and neither reads nor saves the stored
        // one here; the secret and device name go to ApplyParanoidModeBlock on the main scope.
        if (mode.equals("paranoid")) {
            String deviceId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
            String deviceName = Build.MODEL.replace(" ", "_") + "_" + (deviceId == null ? "unknown" : deviceId);
            String randomBase64 = android.util.Base64.encodeToString(((LazySodiumJava) activity.cryptoHelper.getValue()).randomBytesBuf(16), android.util.Base64.NO_WRAP);
            String pairingSecret = randomBase64.replace("+", "-").replace("/", "_");
            BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ApplyParanoidModeBlock(prefs, mode, activity, deviceName, pairingSecret));
            return;
        }
        // Any other mode string is stored as given, and setup is marked complete before
        // PortalActivity opens. A null mode throws at equals above.
        prefs.edit().putString("e2e_mode", mode).putBoolean("e2e_setup_complete", true).apply();
        activity.startActivity(new Intent(activity, PortalActivity.class));
        activity.finish();
    }

    public static final void logClick(String name) {
        // Logging failures are swallowed so a click handler never fails because of its log line.
        try {
            Log.w("E2ESetupActivity", "click: ".concat(name));
        } catch (Exception e) { }
    }

    public static final void displaySeed(E2ESetupActivity activity, TextView seedView, byte[] seed) {
        // Only the length is logged, never the seed bytes.
        Log.i("E2ESetupActivity", "setSeedBytes: seed_len=" + seed.length);
        String seedBase64 = android.util.Base64.encodeToString(seed, android.util.Base64.NO_WRAP);
        try {
            // Sized for the 32-byte X25519 result; the seed serves as the private scalar and is
            // saved as the private key.
            byte[] pubKey = new byte[32];
            ((LazySodiumJava) activity.cryptoHelper.getValue()).getSodium().crypto_scalarmult_base(pubKey, seed);
            SecureStore.saveIdentityKeys(activity, pubKey, seed);
        } catch (Exception e) {
            // On failure the seed is neither shown nor copied; a Toast duration of 1 is
            // LENGTH_LONG.
            Toast.makeText(activity, "Seed не удалось записать в защищённое хранилище: " + e.getMessage(), 1).show();
            return;
        }
        seedView.setText(seedBase64);
        // Clipboard errors are ignored, and the seed stays visible in seedView either way.
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService("clipboard");
            if (cm != null) {
                // This label is what onDestroy matches to clear the clip when the screen finishes.
                ClipData clip = ClipData.newPlainText("inlo_e2e_seed_b64", seedBase64);
                // Marked sensitive, so clipboard previews and history do not show the seed.
                PersistableBundle extras = new PersistableBundle();
                extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                clip.getDescription().setExtras(extras);
                cm.setPrimaryClip(clip);
            }
        } catch (Exception clipError) {}
    }
}
