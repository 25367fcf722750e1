/*
 * Serves as the entry screen: it sends child-mode users to other screens and, for parent or unset
 * mode, shows account buttons, a debug panel, server-contact freshness and the child device's lock
 * status. onCreate first checks user_mode in the inlo_prefs preferences and forwards child users
 * to setup or to MainActivity. Otherwise it binds every view, wires click listeners, and calls
 * refreshModeVisibility, updateDebugInfo and updateStatusViews once before posting two tickers to
 * the main-thread handler. onResume repeats those three refreshes and, outside parent mode, may
 * raise an accessibility prompt. updateStatusViews reads the last server contact time and the
 * cached device entry from CacheService; onDestroy stops the tickers and cancels every coroutine
 * launched on scope.
 */
package ru.welleria.app.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import ru.welleria.app.network.models.CheckResponse;
import ru.welleria.app.service.DeviceMonitorService;
import ru.welleria.app.sync.UnlockPinListType;
import ru.welleria.app.ui.main.MainActivity;
import ru.welleria.app.ui.setup.E2ESetupActivity;

import unnamed.ContextUtils;
import unnamed.ActionBarWrapper;
import unnamed.DeviceRepository;
import unnamed.PortalClickListener;
import unnamed.AccessibilityDialogListener;
import unnamed.ParentInvitesCoroutine;
import unnamed.TickerRunnable;
import unnamed.DebugInfoBuilder;
import unnamed.BaseActivity;
import unnamed.CacheService;
import unnamed.ToolbarActionBar;
import unnamed.UnlockStatus;
import unnamed.ViewPostRunnable;
import unnamed.TimeUtils;
import unnamed.DeviceCacheEntry;
import unnamed.ScheduleFormatter;

public final class PortalActivity extends BaseActivity {
    /**
     * Set the first time the accessibility dialog is shown, so later onResume calls on this
     * instance skip it. It is an instance field, so a recreated activity starts at false and can
     * prompt once more.
     */
    public boolean accessibilityPromptShown;

    /**
     * Created in onCreate only after the child-mode redirects. updateStatusViews reads
     * last_server_contact_ms from its prefs and the cached device entry from getCache().
     */
    public CacheService cacheService;
    /**
     * Created in onCreate. updateStatusViews only null-checks it, because the actual check goes
     * through the static DeviceRepository.checkFor.
     */
    public DeviceRepository deviceRepository;

    /**
     * Every view field below stays null until onCreate binds it. Methods that read these fields
     * must run after that binding, or the guards throw UninitializedPropertyAccessException.
     */
    public TextView debugInfoText;
    public TextView portalUnlockStatusText;
    public TextView portalScheduleSectionTitle;
    public TextView portalScheduleContentText;
    public TextView portalSleepInfoText;
    public TextView portalLockInfoNoCacheText;

    public LinearLayout portalAccumulatedRow;
    public TextView portalAccumulatedText;
    public TextView portalAccumulatedDailyInfoText;
    public MaterialButton portalUseAccumulatedBtn;

    public LinearLayout portalBonusRow;
    public TextView portalBonusActiveText;
    public MaterialButton portalPauseBonusBtn;

    public LinearLayout portalUnlockPinRow;
    public TextView portalUnlockCodesText;
    public MaterialButton portalUnlockPinBtn;

    public TextView portalSubtitleText;
    public View portalChildShortcutsSection;
    public View portalLockInfoSection;
    public View portalServerStatusDot;
    public TextView portalServerConnectionText;
    public MaterialButton portalParentLoginButton;
    public MaterialButton portalLogoutButton;
    public MaterialButton portalExitParentModeButton;
    public MaterialButton portalParanoidSeedsButton;
    public View portalDebugSection;
    public MaterialButton portalDebugCopyAllButton;
    public MaterialButton portalDebugClearButton;
    public MaterialButton portalParentInvitesButton;
    public MaterialButton portalNativeParentButton;

    /**
     * Main-looper handler that carries both tickers. onDestroy removes them from this same
     * handler, so a ticker posted through any other handler would not be cleared there.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Parent job of scope. Cancelling it in onDestroy cancels every coroutine launched on scope,
     * including the parent-invites coroutine.
     */
    public final Job job = JobKt.Job(null);
    public final CoroutineScope scope;

    /**
     * Two TickerRunnable instances that differ only by the integer passed to the constructor. Both
     * are posted once at the end of onCreate and removed in onDestroy.
     */
    public final TickerRunnable refreshTicker;
    public final TickerRunnable statusTicker;

    public PortalActivity() {
        // scope runs on the main dispatcher, so coroutines launched from refreshModeVisibility
        // start on the UI thread. It carries job, so they end with the activity.
        this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain().plus(this.job));
        this.refreshTicker = new TickerRunnable(this, 0);
        this.statusTicker = new TickerRunnable(this, 1);
    }

    /**
     * Builds an id from the device model with spaces turned into underscores, an underscore, then
     * the Android ID. A null Android ID becomes unknown, so model Pixel 7 with no ID gives
     * Pixel_7_unknown.
     */
    public static final String buildDeviceId(PortalActivity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
        String model = Build.MODEL;
        // Throws NullPointerException if Build.MODEL is null, before replace is reached.
        model.getClass();
        String cleanModel = model.replace(" ", "_");
        return cleanModel + "_" + (androidId == null ? "unknown" : androidId);
    }

    /**
     * ContextCompat uses startForegroundService on API 26 and later and plain startService before
     * that. On newer platforms DeviceMonitorService must therefore call startForeground promptly
     * after starting.
     */
    public static final void startDeviceMonitor(PortalActivity activity) {
        Intent svcIntent = new Intent(activity, DeviceMonitorService.class);
        ContextCompat.startForegroundService(activity, svcIntent);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // An unset user_mode reads as "", which matches neither "child" nor "parent" and is
        // treated as the non-parent portal view.
        SharedPreferences prefs = getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE);
        String mode = prefs.getString("user_mode", "");
        // Child mode with e2e_setup_complete false or missing goes to E2ESetupActivity first.
        // finish and return stop before setContentView, so no view field or helper is created on
        // this path.
        if (Objects.equals(mode, "child") && !prefs.getBoolean("e2e_setup_complete", false)) {
            Context dest = this;
            Intent intent = new Intent(dest, E2ESetupActivity.class);
            this.startActivity(intent);
            this.finish();
            return;
        }

        // Reached only when the mode is not child, or setup is complete. A child with completed
        // setup is sent to MainActivity, so only parent and unset modes ever get this layout.
        mode = prefs.getString("user_mode", "");
        if (Objects.equals(mode, "child")) {
            Intent i = new Intent(this, MainActivity.class);
            // An existing MainActivity is reused instead of stacked.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        this.setContentView(ru.welleria.app.R.layout.activity_portal);

        // Sets the action bar title from portal_title. titleSet is made true just before the
        // display check, so whenever the title is shown, the root view's accessibility pane title
        // is set as well.
        ActionBarWrapper actionBar = this.getActionBarWrapper();
        if (actionBar != null) {
            Context context = actionBar.context;
            String title = context.getString(ru.welleria.app.R.string.portal_title);
            ToolbarActionBar bar = (ToolbarActionBar) actionBar.bar;
            bar.titleSet = true;
            Toolbar toolbar = bar.toolbar;
            bar.title = title;
            // Without DISPLAY_SHOW_TITLE the title is only stored on the bar and is not pushed to
            // the toolbar.
            if ((bar.displayOptions & ActionBar.DISPLAY_SHOW_TITLE) != 0) {
                toolbar.setTitle(title);
                if (bar.titleSet) {
                    ViewCompat.setAccessibilityPaneTitle(toolbar.getRootView(), title);
                }
            }
        }

        // Both helpers are created only after the redirects, so they remain null on redirected
        // paths.
        cacheService = new CacheService(this);
        deviceRepository = new DeviceRepository();

        // Each getClass() call fails fast with a NullPointerException if the layout lacks that id.
        // Every later uninitialized-property guard relies on these assignments having run.
        View v;
        v = findViewById(ru.welleria.app.R.id.portalSubtitleText);
        v.getClass();
        portalSubtitleText = (TextView)v;

        v = findViewById(ru.welleria.app.R.id.portalChildShortcutsSection);
        v.getClass();
        portalChildShortcutsSection = (View)v;

        v = findViewById(ru.welleria.app.R.id.portalLockInfoSection);
        v.getClass();
        portalLockInfoSection = (View)v;

        v = findViewById(ru.welleria.app.R.id.debugInfoText);
        v.getClass();
        debugInfoText = (TextView)v;

        v = findViewById(ru.welleria.app.R.id.portalUnlockStatusText);
        v.getClass();
        portalUnlockStatusText = (TextView)v;

        v = findViewById(ru.welleria.app.R.id.portalScheduleSectionTitle);
        v.getClass();
        portalScheduleSectionTitle = (TextView)v;

        v = findViewById(ru.welleria.app.R.id.portalScheduleContentText);
        v.getClass();
        portalScheduleContentText = (TextView)v;

        v = findViewById(ru.welleria.app.R.id.portalSleepInfoText);
        v.getClass();
        portalSleepInfoText = (TextView)v;

        v = findViewById(ru.welleria.app.R.id.portalLockInfoNoCacheText);
        v.getClass();
        portalLockInfoNoCacheText = (TextView)v;

        v = findViewById(ru.welleria.app.R.id.portalAccumulatedRow);
        v.getClass();
        portalAccumulatedRow = (LinearLayout)v;

        v = findViewById(ru.welleria.app.R.id.portalAccumulatedText);
        v.getClass();
        portalAccumulatedText = (TextView)v;

        v = findViewById(ru.welleria.app.R.id.portalAccumulatedDailyInfoText);
        v.getClass();
        portalAccumulatedDailyInfoText = (TextView)v;

        v = findViewById(ru.welleria.app.R.id.portalUseAccumulatedBtn);
        v.getClass();
        portalUseAccumulatedBtn = (MaterialButton)v;

        v = findViewById(ru.welleria.app.R.id.portalBonusRow);
        v.getClass();
        portalBonusRow = (LinearLayout)v;

        v = findViewById(ru.welleria.app.R.id.portalBonusActiveText);
        v.getClass();
        portalBonusActiveText = (TextView)v;

        v = findViewById(ru.welleria.app.R.id.portalPauseBonusBtn);
        v.getClass();
        portalPauseBonusBtn = (MaterialButton)v;

        v = findViewById(ru.welleria.app.R.id.portalUnlockPinRow);
        v.getClass();
        portalUnlockPinRow = (LinearLayout)v;

        v = findViewById(ru.welleria.app.R.id.portalUnlockCodesText);
        v.getClass();
        portalUnlockCodesText = (TextView)v;

        v = findViewById(ru.welleria.app.R.id.portalUnlockPinBtn);
        v.getClass();
        portalUnlockPinBtn = (MaterialButton)v;

        v = findViewById(ru.welleria.app.R.id.portalServerStatusDot);
        v.getClass();
        portalServerStatusDot = v;

        v = findViewById(ru.welleria.app.R.id.portalServerConnectionText);
        v.getClass();
        portalServerConnectionText = (TextView)v;

        v = findViewById(ru.welleria.app.R.id.portalParentLoginButton);
        v.getClass();
        portalParentLoginButton = (MaterialButton)v;

        v = findViewById(ru.welleria.app.R.id.portalLogoutButton);
        v.getClass();
        portalLogoutButton = (MaterialButton)v;

        v = findViewById(ru.welleria.app.R.id.portalExitParentModeButton);
        v.getClass();
        portalExitParentModeButton = (MaterialButton)v;

        v = findViewById(ru.welleria.app.R.id.portalParanoidSeedsButton);
        v.getClass();
        portalParanoidSeedsButton = (MaterialButton)v;

        v = findViewById(ru.welleria.app.R.id.portalDebugSection);
        v.getClass();
        portalDebugSection = v;

        v = findViewById(ru.welleria.app.R.id.portalDebugCopyAllButton);
        v.getClass();
        portalDebugCopyAllButton = (MaterialButton)v;

        v = findViewById(ru.welleria.app.R.id.portalDebugClearButton);
        v.getClass();
        portalDebugClearButton = (MaterialButton)v;

        v = findViewById(ru.welleria.app.R.id.portalParentInvitesButton);
        v.getClass();
        portalParentInvitesButton = (MaterialButton)v;

        // Listeners are PortalClickListener instances told apart by an integer tag from 0 to 15,
        // each tag used exactly once. Keep each tag paired with its button when moving or adding
        // handlers.
        v = portalDebugCopyAllButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalDebugCopyAllButton");
        v.setOnClickListener(new PortalClickListener(this, 7));

        v = portalDebugClearButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalDebugClearButton");
        v.setOnClickListener(new PortalClickListener(this, 14));

        v = portalParentInvitesButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalParentInvitesButton");
        v.setOnClickListener(new PortalClickListener(this, 15));

        // These four buttons are looked up without being stored and without the getClass() check.
        // A missing id here fails at setOnClickListener instead.
        v = findViewById(ru.welleria.app.R.id.openAccessibilityButton);
        v.setOnClickListener(new PortalClickListener(this, 0));

        v = findViewById(ru.welleria.app.R.id.openFamilyLinkButton);
        v.setOnClickListener(new PortalClickListener(this, 1));

        v = findViewById(ru.welleria.app.R.id.openSetupPortalButton);
        v.setOnClickListener(new PortalClickListener(this, 2));

        v = findViewById(ru.welleria.app.R.id.childLoginButton);
        v.setOnClickListener(new PortalClickListener(this, 3));

        // The native parent button is stored, unlike the three lookups just above, because
        // refreshModeVisibility toggles it.
        v = findViewById(ru.welleria.app.R.id.portalNativeParentButton);
        v.getClass();
        portalNativeParentButton = (MaterialButton)v;
        portalNativeParentButton.setOnClickListener(new PortalClickListener(this, 4));

        v = portalParentLoginButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalParentLoginButton");
        v.setOnClickListener(new PortalClickListener(this, 5));

        v = portalLogoutButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalLogoutButton");
        v.setOnClickListener(new PortalClickListener(this, 6));

        v = portalParanoidSeedsButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalParanoidSeedsButton");
        v.setOnClickListener(new PortalClickListener(this, 8));

        v = portalExitParentModeButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalExitParentModeButton");
        v.setOnClickListener(new PortalClickListener(this, 9));

        v = portalUseAccumulatedBtn;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalUseAccumulatedBtn");
        v.setOnClickListener(new PortalClickListener(this, 10));

        v = portalUnlockPinBtn;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalUnlockPinBtn");
        v.setOnClickListener(new PortalClickListener(this, 11));

        v = portalPauseBonusBtn;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalPauseBonusBtn");
        v.setOnClickListener(new PortalClickListener(this, 12));

        // The accumulated-count text is styled blue and underlined. Its whole row, not just the
        // text, receives the click listener tagged 13.
        TextView accText = portalAccumulatedText;
        if (accText == null) Intrinsics.throwUninitializedPropertyAccessException("portalAccumulatedText");
        accText.setTextColor(Color.parseColor("#1a73e8"));
        accText = portalAccumulatedText;
        if (accText == null) Intrinsics.throwUninitializedPropertyAccessException("portalAccumulatedText");
        accText.setPaintFlags(accText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        v = portalAccumulatedRow;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalAccumulatedRow");
        v.setOnClickListener(new PortalClickListener(this, 13));

        // Runs the three refreshes once before the tickers start, so the screen is filled without
        // waiting for a tick.
        refreshModeVisibility();
        updateDebugInfo();
        updateStatusViews();

        // Both tickers are posted with no delay and run on the main thread after onCreate returns.
        // onDestroy removes pending posts of these same objects from mainHandler.
        Handler h = mainHandler;
        TickerRunnable r0 = refreshTicker;
        h.post(r0);
        r0 = statusTicker;
        h.post(r0);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // removeCallbacks drops only posts still queued on this handler. Cancelling job then stops
        // coroutines on scope, so queued ticks and scope coroutines do not run after destruction.
        Handler h = mainHandler;
        TickerRunnable r = refreshTicker;
        h.removeCallbacks(r);
        r = statusTicker;
        h.removeCallbacks(r);
        job.cancel(null);
    }

    @Override
    public final void onResume() {
        // Refreshes the same three areas as onCreate, so preference changes made on other screens,
        // such as a new user_mode, show up on return.
        super.onResume();
        refreshModeVisibility();
        updateDebugInfo();
        updateStatusViews();

        SharedPreferences prefs = getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE);
        String mode = prefs.getString("user_mode", "");
        boolean isParentMode = Objects.equals(mode, "parent");

        // The prompt is offered only outside parent mode, only when ContextUtils reports the
        // service off, and at most once per activity instance. The flag is set before showing, so
        // a dismissed dialog is not reopened on the next resume.
        if (!isParentMode && !accessibilityPromptShown) {
            Context ctx = getApplicationContext();
            ctx.getClass();
            boolean enabled = ContextUtils.isAccessibilityServiceEnabled(ctx);
            if (!enabled) {
                accessibilityPromptShown = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Russian title and message for the dialog. The negative cancel button only closes
                // it, while the positive button uses AccessibilityDialogListener with tag 2.
                CharSequence msg = "Нужно разрешение Accessibility";
                builder.setTitle(msg);

                CharSequence text = "Служба специальных возможностей Inlo выключена. Без неё не работают скриншоты и часть контроля. Откройте настройки и включите службу Inlo.";
                builder.setMessage(text);

                builder.setNegativeButton(android.R.string.cancel, null);

                AccessibilityDialogListener listener = new AccessibilityDialogListener(this, 2);
                text = "Открыть настройки";
                builder.setPositiveButton(text, listener);

                builder.show();
            }
        }
        // Re-reads user_mode instead of reusing isParentMode. Parent mode stops here; otherwise a
        // ViewPostRunnable with tag 20 is posted to the decor view and runs on the UI thread when
        // that view's queue reaches it.
        if (Objects.equals(getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE).getString("user_mode", ""), "parent")) {
            return;
        }
        View v = getWindow().getDecorView();
        Runnable r = new ViewPostRunnable(this, 20);
        v.post(r);
    }

    /**
     * Shows child-oriented sections when user_mode is anything but parent, including unset, and
     * parent-only controls when it is parent. Each visibility comes from the single isParent flag
     * read at the start.
     */
    public final void refreshModeVisibility() {
        SharedPreferences prefs = getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE);
        String mode = prefs.getString("user_mode", "");
        boolean isParent = Objects.equals(mode, "parent");

        View v;
        int vis = isParent ? View.GONE : View.VISIBLE;
        v = portalSubtitleText;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalSubtitleText");
        v.setVisibility(vis);

        vis = isParent ? View.GONE : View.VISIBLE;
        v = portalChildShortcutsSection;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalChildShortcutsSection");
        v.setVisibility(vis);

        vis = isParent ? View.GONE : View.VISIBLE;
        v = portalLockInfoSection;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalLockInfoSection");
        v.setVisibility(vis);

        // childLoginButton is looked up on every call and is not null-checked; it is shown only in
        // parent mode.
        v = findViewById(ru.welleria.app.R.id.childLoginButton);
        vis = isParent ? View.VISIBLE : View.GONE;
        v.setVisibility(vis);

        v = portalNativeParentButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalNativeParentButton");
        vis = isParent ? View.VISIBLE : View.GONE;
        v.setVisibility(vis);

        vis = isParent ? View.GONE : View.VISIBLE;
        v = portalParentLoginButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalParentLoginButton");
        v.setVisibility(vis);

        vis = isParent ? View.VISIBLE : View.GONE;
        v = portalLogoutButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalLogoutButton");
        v.setVisibility(vis);

        // In parent mode the logout button reads switch_back_login when a non-blank
        // child_session_backup_username exists, and sign_out_action otherwise. A null, empty or
        // whitespace-only value counts as absent.
        if (isParent) {
            MaterialButton logoutButton = portalLogoutButton;
            if (logoutButton == null) Intrinsics.throwUninitializedPropertyAccessException("portalLogoutButton");
            String backupUsername = prefs.getString("child_session_backup_username", null);
            int logoutText;
            if (backupUsername != null && !StringsKt.isBlank(backupUsername)) {
                logoutText = ru.welleria.app.R.string.switch_back_login;
            } else {
                logoutText = ru.welleria.app.R.string.sign_out_action;
            }
            logoutButton.setText(logoutText);
        }

        v = portalExitParentModeButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalExitParentModeButton");
        // The exit-parent-mode button needs both parent mode and a non-blank backup username, the
        // same case that gives the switch-back label above.
        boolean isSwitchable;
        if (!isParent) {
            isSwitchable = false;
        } else {
            String backupUsername = prefs.getString("child_session_backup_username", null);
            isSwitchable = backupUsername != null && !StringsKt.isBlank(backupUsername);
        }
        vis = isSwitchable ? View.VISIBLE : View.GONE;
        v.setVisibility(vis);

        vis = isParent ? View.VISIBLE : View.GONE;
        v = portalParanoidSeedsButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalParanoidSeedsButton");
        v.setVisibility(vis);

        // The debug section is made visible in every mode.
        v = portalDebugSection;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalDebugSection");
        v.setVisibility(View.VISIBLE);

        // The invites button is hidden in both modes here. Only parent mode then launches a
        // ParentInvitesCoroutine on scope, so each parent-mode call, including every onResume,
        // starts another one.
        if (!isParent) {
            v = portalParentInvitesButton;
            if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalParentInvitesButton");
            v.setVisibility(View.GONE);
            return;
        }
        v = portalParentInvitesButton;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalParentInvitesButton");
        v.setVisibility(View.GONE);
        ParentInvitesCoroutine coroutine = new ParentInvitesCoroutine(this);
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, coroutine);
    }

    /**
     * Replaces the debug text with DebugInfoBuilder.build(this). It must run after onCreate has
     * bound debugInfoText.
     */
    public final void updateDebugInfo() {
        TextView v = debugInfoText;
        if (v == null) Intrinsics.throwUninitializedPropertyAccessException("debugInfoText");
        String info = DebugInfoBuilder.build(this);
        v.setText(info);
    }

    /**
     * Fills the server-status line and dot in every mode, then, outside parent mode, the lock info
     * from the cached device entry. A stored contact time of zero or less, which includes a
     * missing key, means no data yet and gives a gray dot.
     */
    public final void updateStatusViews() {
        if (cacheService == null) Intrinsics.throwUninitializedPropertyAccessException("cacheService");
        long lastContact = cacheService.prefs.getLong("last_server_contact_ms", 0L);
        TextView v;
        View dotView;
        if (lastContact <= 0L) {
            v = portalServerConnectionText;
            if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalServerConnectionText");
            String noData = getString(ru.welleria.app.R.string.portal_server_status_no_data);
            v.setText(noData);

            int gray = ContextCompat.getColor(this, android.R.color.darker_gray);

            GradientDrawable dot = new GradientDrawable();
            // Shape 1 is GradientDrawable.OVAL, so the background is a filled circle in the chosen
            // color.
            dot.setShape(1);
            dot.setColor(gray);

            dotView = portalServerStatusDot;
            if (dotView == null) Intrinsics.throwUninitializedPropertyAccessException("portalServerStatusDot");
            dotView.setBackground(dot);
        } else {
            // Elapsed time uses the wall clock. If the stored time is ahead of now, elapsedMs is
            // negative and seconds is clamped to 0.
            long now = System.currentTimeMillis();
            long elapsedMs = now - lastContact;

            String ago = getString(ru.welleria.app.R.string.portal_server_status_ago);
            ago.getClass();

            long seconds = elapsedMs / 1000L;
            if (seconds < 0) seconds = 0L;
            // Any positive gap under one second rounds up to 1, so 500 ms shows as 1 сек. rather
            // than 0. A gap of exactly 0 stays 0.
            if (elapsedMs > 0 && seconds == 0) seconds = 1L;

            String timeStr;
            // Under a minute, the text is the seconds count plus the ago suffix, for example 45
            // сек. followed by ago.
            if (seconds < 60) {
                timeStr = seconds + " сек." + ago;
            } else if (seconds < 3600) {
                long mins = seconds / 60;
                long secsPart = seconds % 60;

                if (secsPart == 0) {
                    timeStr = mins + " мин." + ago;
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(mins).append(" мин. ").append(secsPart);
                    timeStr = sb.append(" сек.").append(ago).toString();
                }
            } else if (seconds < 86400) {
                long hours = seconds / 3600;
                long minutes = (seconds % 3600) / 60;
                long secs = seconds % 60;

                ArrayList<String> parts = new ArrayList<>();
                if (hours > 0) {
                    parts.add(hours + "ч");
                }
                if (minutes > 0) {
                    parts.add(minutes + "м");
                }
                if (secs > 0) {
                    parts.add(secs + "с");
                }
                if (parts.isEmpty()) {
                    parts.add("0с");
                }
                timeStr = String.join(" ", parts).concat(ago);
            } else {
                long days = seconds / 86400;
                long rem1 = seconds % 86400;
                long hours = rem1 / 3600;
                long rem2 = rem1 % 3600;
                long minutes = rem2 / 60;
                long secs = rem2 % 60;

                StringBuilder sb = new StringBuilder();
                sb.append(days).append("дн");
                if (hours > 0 || minutes > 0 || secs > 0) {
                    sb.append(' ');
                }
                if (hours > 0) {
                    sb.append(hours).append("ч ");
                }
                if (minutes > 0) {
                    sb.append(minutes).append("м ");
                }
                if (secs > 0) {
                    sb.append(secs).append("с");
                }
                sb.append(ago);
                timeStr = sb.toString();
            }

            // The formatted duration is inserted into portal_server_status_last_sync as its only
            // argument.
            v = portalServerConnectionText;
            if (v == null) Intrinsics.throwUninitializedPropertyAccessException("portalServerConnectionText");
            int fmt = ru.welleria.app.R.string.portal_server_status_last_sync;
            String text = getString(fmt, timeStr);
            v.setText(text);

            // Dot color uses raw milliseconds: below 60000 is green, 60000 through 300000
            // inclusive is orange, and anything above is red. A negative elapsedMs also counts as
            // green.
            int colorRes;
            if (elapsedMs < 60000) colorRes = android.R.color.holo_green_dark;
            else if (elapsedMs <= 300000) colorRes = android.R.color.holo_orange_dark;
            else colorRes = android.R.color.holo_red_dark;

            int statusColor = ContextCompat.getColor(this, colorRes);

            GradientDrawable bgDrawable = new GradientDrawable();
            bgDrawable.setShape(1);
            bgDrawable.setColor(statusColor);

            dotView = portalServerStatusDot;
            if (dotView == null) Intrinsics.throwUninitializedPropertyAccessException("portalServerStatusDot");
            dotView.setBackground(bgDrawable);
        }
        // Parent mode stops here, so parent users only ever see the server line from this method.
        SharedPreferences prefs;
        prefs = getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE);
        boolean isParent = Objects.equals(prefs.getString("user_mode", ""), "parent");
        if (isParent) return;

        if (cacheService == null) Intrinsics.throwUninitializedPropertyAccessException("cacheService");
        // With no cached entry, only the no-cache text is shown, every lock-info row is hidden,
        // and the method returns.
        DeviceCacheEntry cache = cacheService.getCache();
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        if (cache == null) {
            TextView noCache = portalLockInfoNoCacheText;
            if (noCache == null) Intrinsics.throwUninitializedPropertyAccessException("portalLockInfoNoCacheText");
            noCache.setVisibility(View.VISIBLE);

            TextView statusText = portalUnlockStatusText;
            if (statusText == null) Intrinsics.throwUninitializedPropertyAccessException("portalUnlockStatusText");
            statusText.setVisibility(View.GONE);

            TextView scheduleTitle = portalScheduleSectionTitle;
            if (scheduleTitle == null) Intrinsics.throwUninitializedPropertyAccessException("portalScheduleSectionTitle");
            scheduleTitle.setVisibility(View.GONE);

            TextView scheduleContent = portalScheduleContentText;
            if (scheduleContent == null) Intrinsics.throwUninitializedPropertyAccessException("portalScheduleContentText");
            scheduleContent.setVisibility(View.GONE);

            TextView sleepInfo = portalSleepInfoText;
            if (sleepInfo == null) Intrinsics.throwUninitializedPropertyAccessException("portalSleepInfoText");
            sleepInfo.setVisibility(View.GONE);

            LinearLayout accRow = portalAccumulatedRow;
            if (accRow == null) Intrinsics.throwUninitializedPropertyAccessException("portalAccumulatedRow");
            accRow.setVisibility(View.GONE);

            LinearLayout bonusRow = portalBonusRow;
            if (bonusRow == null) Intrinsics.throwUninitializedPropertyAccessException("portalBonusRow");
            bonusRow.setVisibility(View.GONE);

            LinearLayout pinRow = portalUnlockPinRow;
            if (pinRow == null) Intrinsics.throwUninitializedPropertyAccessException("portalUnlockPinRow");
            pinRow.setVisibility(View.GONE);

            return;
        }
        // With a cache, the schedule title, schedule content and accumulated row are always shown.
        // The status, sleep, bonus and PIN rows are decided below.
        TextView noCache = portalLockInfoNoCacheText;
        if (noCache == null) Intrinsics.throwUninitializedPropertyAccessException("portalLockInfoNoCacheText");
        noCache.setVisibility(View.GONE);

        TextView scheduleTitle = portalScheduleSectionTitle;
        if (scheduleTitle == null) Intrinsics.throwUninitializedPropertyAccessException("portalScheduleSectionTitle");
        scheduleTitle.setVisibility(View.VISIBLE);

        TextView scheduleContent = portalScheduleContentText;
        if (scheduleContent == null) Intrinsics.throwUninitializedPropertyAccessException("portalScheduleContentText");
        scheduleContent.setVisibility(View.VISIBLE);

        LinearLayout accRow = portalAccumulatedRow;
        if (accRow == null) Intrinsics.throwUninitializedPropertyAccessException("portalAccumulatedRow");
        accRow.setVisibility(View.VISIBLE);

        // The schedule check, daily usage date and bonus expiry use the zone parsed from the
        // cache. The formatter's now and the HH:mm bonus time use the system default zone.
        ZoneId zone = ContextUtils.parseZone(cache.timeZone);

        if (cacheService == null) Intrinsics.throwUninitializedPropertyAccessException("cacheService");
        String start = cache.scheduleStart;
        String end = cache.scheduleEnd;
        Instant nowInstant = Instant.now();
        // isScheduleActive takes the cache's start and end, the current instant and the cache
        // zone. Its result goes to ScheduleFormatter as scheduleAllow.
        boolean scheduleAllow = CacheService.isScheduleActive(start, end, nowInstant, zone);
        String statusLabel = getString(ru.welleria.app.R.string.schedule_status_label);
        statusLabel.getClass();
        // ScheduleFormatter returns the status, schedule and sleep strings. A blank status hides
        // the status text, and a null or blank sleep string hides the sleep text.
        UnlockStatus status = ScheduleFormatter.build(cache.schedules, cache.scheduleStart, cache.scheduleEnd,
                scheduleAllow, now, statusLabel);

        String statusTextStr = status.statusText;
        TextView statusText2 = portalUnlockStatusText;
        if (statusText2 == null) Intrinsics.throwUninitializedPropertyAccessException("portalUnlockStatusText");
        statusText2.setText(statusTextStr);
        statusText2 = portalUnlockStatusText;
        if (statusText2 == null) Intrinsics.throwUninitializedPropertyAccessException("portalUnlockStatusText");
        boolean isVisible = !StringsKt.isBlank(statusTextStr);
        statusText2.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        TextView scheduleContent2 = portalScheduleContentText;
        if (scheduleContent2 == null) Intrinsics.throwUninitializedPropertyAccessException("portalScheduleContentText");
        scheduleContent2.setText(status.scheduleText);

        String sleepStr = status.sleepText;
        if (sleepStr != null && !StringsKt.isBlank(sleepStr)) {
            TextView sleepInfo2 = portalSleepInfoText;
            if (sleepInfo2 == null) Intrinsics.throwUninitializedPropertyAccessException("portalSleepInfoText");
            sleepInfo2.setText(sleepStr);

            sleepInfo2 = portalSleepInfoText;
            if (sleepInfo2 == null) Intrinsics.throwUninitializedPropertyAccessException("portalSleepInfoText");
            sleepInfo2.setVisibility(View.VISIBLE);
        } else {
            TextView sleepInfo2 = portalSleepInfoText;
            if (sleepInfo2 == null) Intrinsics.throwUninitializedPropertyAccessException("portalSleepInfoText");
            sleepInfo2.setVisibility(View.GONE);
        }

        if (deviceRepository == null) Intrinsics.throwUninitializedPropertyAccessException("deviceRepository");
        Instant now0 = Instant.now();
        // checkFor is called statically with the cache and the current instant, and its
        // temp-unlock end is converted with the cache zone. The bonus counts as active only when
        // that end exists and is still in the future.
        CheckResponse resp = DeviceRepository.checkFor(cache, now0);
        Instant tempUnlockUntil = TimeUtils.toInstant(resp.getTempUnlockUntil(), zone);
        Instant nowI = Instant.now();
        boolean bonusActive = tempUnlockUntil != null && nowI.isBefore(tempUnlockUntil);

        TextView acc2 = portalAccumulatedText;
        if (acc2 == null) Intrinsics.throwUninitializedPropertyAccessException("portalAccumulatedText");
        // The available count shows cache.tempUnlockCount unchanged.
        String accText = getString(ru.welleria.app.R.string.portal_temp_unlock_available_format,
                Integer.valueOf(cache.tempUnlockCount));
        acc2.setText(accText);

        // Daily info appears only when the cache has a dailyLimit. usedToday counts only if
        // usageDate equals today's date in the cache zone; otherwise usage is taken as 0. With
        // limit 5 and usedToday 7 on the same date, remaining is clamped from -2 to 0; on a new
        // date, remaining is 5.
        Integer daily = cache.dailyLimit;
        if (daily != null) {
            String usageDate = LocalDate.now(zone).toString();
            int used;
            if (Objects.equals(cache.usageDate, usageDate)) {
                used = cache.usedToday;
            } else {
                used = 0;
            }
            int remaining = daily.intValue() - used;
            if (remaining < 0) remaining = 0;
            TextView daily2 = portalAccumulatedDailyInfoText;
            if (daily2 == null) Intrinsics.throwUninitializedPropertyAccessException("portalAccumulatedDailyInfoText");
            String dailyText = getString(ru.welleria.app.R.string.portal_temp_daily_info, daily,
                    Integer.valueOf(used), usageDate, Integer.valueOf(remaining));
            daily2.setText(dailyText);

            daily2 = portalAccumulatedDailyInfoText;
            if (daily2 == null) Intrinsics.throwUninitializedPropertyAccessException("portalAccumulatedDailyInfoText");
            daily2.setVisibility(View.VISIBLE);
        } else {
            TextView daily2 = portalAccumulatedDailyInfoText;
            if (daily2 == null) Intrinsics.throwUninitializedPropertyAccessException("portalAccumulatedDailyInfoText");
            daily2.setVisibility(View.GONE);
        }

        // The use-accumulated button and the bonus row never show together: the button appears
        // only while no bonus is active.
        MaterialButton localBtn = portalUseAccumulatedBtn;
        if (localBtn == null) Intrinsics.throwUninitializedPropertyAccessException("portalUseAccumulatedBtn");
        if (!bonusActive) {
            localBtn.setVisibility(View.VISIBLE);
        } else {
            localBtn.setVisibility(View.GONE);
        }

        if (bonusActive) {
            TextView bonusTv = portalBonusActiveText;
            if (bonusTv == null) Intrinsics.throwUninitializedPropertyAccessException("portalBonusActiveText");

            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("HH:mm");
            ZoneId zd = ZoneId.systemDefault();
            DateTimeFormatter fmt2 = fmt.withZone(zd);
            String hhmm = fmt2.format(tempUnlockUntil);
            // toMinutes truncates, so 90 s left shows as 1 minute. A bonus that expires between
            // the two Instant.now calls shows 0 rather than a negative number.
            int minLeft = (int) Duration.between(Instant.now(), tempUnlockUntil).toMinutes();
            if (minLeft < 0) minLeft = 0;

            String bonusStr;
            // fullBonusActive takes precedence over partialBonusActive. With neither set, the
            // simple format is used; all three get the same HH:mm and minutes arguments.
            if (cache.fullBonusActive) {
                bonusStr = getString(ru.welleria.app.R.string.portal_bonus_active_format_full, hhmm,
                        Integer.valueOf(minLeft));
                bonusStr.getClass();
            } else if (cache.partialBonusActive) {
                bonusStr = getString(ru.welleria.app.R.string.portal_bonus_active_format_partial, hhmm,
                        Integer.valueOf(minLeft));
                bonusStr.getClass();
            } else {
                bonusStr = getString(ru.welleria.app.R.string.portal_bonus_active_format_simple, hhmm,
                        Integer.valueOf(minLeft));
                bonusStr.getClass();
            }
            bonusTv.setText(bonusStr);

            LinearLayout bonusRow = portalBonusRow;
            if (bonusRow == null) Intrinsics.throwUninitializedPropertyAccessException("portalBonusRow");
            bonusRow.setVisibility(View.VISIBLE);
        } else {
            LinearLayout view = portalBonusRow;
            if (view == null) Intrinsics.throwUninitializedPropertyAccessException("portalBonusRow");
            view.setVisibility(View.GONE);
        }

        // Without an active bonus, the PIN row shows the number of locally stored unlock PINs from
        // the pins JSON in inlo_unlock_pin_local. A missing key, a null parse result or any parse
        // exception leaves the count at 0.
        if (!bonusActive) {
            SharedPreferences prefs2 = getApplicationContext().getSharedPreferences("inlo_unlock_pin_local", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String jsonStr = prefs2.getString("pins", null);
            List list = Collections.emptyList();
            if (jsonStr != null) {
                try {
                    List parsed = gson.fromJson(jsonStr, new UnlockPinListType().getType());
                    if (parsed != null) {
                        list = parsed;
                    }
                } catch (Exception ignored) { }
            }
            int pinCount = list.size();

            TextView pin = portalUnlockCodesText;
            if (pin == null) Intrinsics.throwUninitializedPropertyAccessException("portalUnlockCodesText");
            // The same count is passed twice, filling both arguments of portal_unlock_codes_info.
            Integer codesA = Integer.valueOf(pinCount);
            Integer codesB = Integer.valueOf(pinCount);
            String pinText = getString(ru.welleria.app.R.string.portal_unlock_codes_info, codesA, codesB);
            pin.setText(pinText);

            LinearLayout pinRow = portalUnlockPinRow;
            if (pinRow == null) Intrinsics.throwUninitializedPropertyAccessException("portalUnlockPinRow");
            pinRow.setVisibility(View.VISIBLE);
            return;
        }
        // While a bonus is active, the PIN row is hidden and the stored PINs are not read.
        LinearLayout pinRow = portalUnlockPinRow;
        if (pinRow == null) Intrinsics.throwUninitializedPropertyAccessException("portalUnlockPinRow");
        pinRow.setVisibility(View.GONE);
    }

}
