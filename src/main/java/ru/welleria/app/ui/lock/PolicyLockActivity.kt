/*
 * Shows the full-screen device lock and keeps it in step with the shared static state in
 * LockScreenState. onCreate builds a PolicyLockOverlay over the inflated layout and hands it to
 * the shared LockController, creating that controller if none exists yet. It then registers itself
 * through a weak reference and draws the current payload, or finishes at once if there is none.
 * refreshOverlay copies every shared field onto the overlay and runs again on each new intent.
 * onDestroy always blanks the overlay, but it clears the shared state and stops the monitor only
 * when this instance is still the registered one and is not being recreated.
 */
package ru.welleria.app.ui.lock

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import java.lang.ref.WeakReference
import ru.welleria.app.R
import ru.welleria.app.service.DeviceMonitorService
import unnamed.AppLogSink
import unnamed.BaseActivity
import unnamed.LockScreenState
import unnamed.LockController
import unnamed.PolicyLockOverlay
import unnamed.LockScreenAction
import unnamed.DrawableFactory
import unnamed.LockBackCallback

/**
 * Полноэкранный activity-оверлей блокировки устройства.
 *
 * Состояние блокировки хранится в static-полях [LockScreenState],
 * а [LockController] — синглтон.
 */
class PolicyLockActivity : BaseActivity() {

    /**
     * Null before onCreate and after onDestroy, so refreshOverlay does nothing in either state.
     */
    private var lockOverlay: PolicyLockOverlay? = null
    private var lockController: LockController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = LayoutInflater.from(this).inflate(R.layout.activity_policy_lock, null)
        setContentView(view)

        val overlay = PolicyLockOverlay(this, view).apply {
            logTag = "PolicyLock"
            onOpenMarketplace = LockScreenAction(this@PolicyLockActivity, 18)
        }
        lockOverlay = overlay

        // Контроллер — синглтон, создаётся при первом обращении.
        var controller = LockController.instance
        // The first activity creates the controller; later instances reuse it and just point it at
        // their own overlay.
        if (controller == null) {
            controller = LockController(applicationContext)
            LockController.instance = controller
        }
        controller.useOverlay(overlay)
        lockController = controller

        onBackPressedDispatcher.addCallback(this, LockBackCallback(this, 7))

        // Регистрируем себя как активный Activity и рисуем текущее состояние.
        LockScreenState.currentLockActivity = WeakReference(this)
        // This runs before the payload check; with no payload, refreshOverlay returns without
        // drawing and the next step finishes the activity.
        refreshOverlay()

        // Without a payload there is nothing to show, so neither the refresh request nor the log
        // call is made.
        if (LockScreenState.currentLockPayload == null) {
            finish()
            return
        }
        DeviceMonitorService.requestLockOverlayRefreshFromWindow(this)

        AppLogSink.log("android_activity", "PolicyLockActivity", "onCreate", null)
    }

    override fun onDestroy() {
        // Identity check: a newer lock activity may already have replaced the reference, and then
        // this instance must not clear its registration or visibility flag.
        val registered = LockScreenState.currentLockActivity?.get() === this
        if (registered) {
            LockScreenState.currentLockActivity = null
            LockScreenState.isLockActivityVisible = false
        }
        // Blanks every visual part of this overlay, whether or not the shared state is reset
        // below.
        lockOverlay?.let { overlay ->
            overlay.root.translationY = 0f
            overlay.applyEngineeringFeedback(null)
            overlay.applyPreviewFromLock(null, null)
            overlay.engineeringFeedbackPending = false
            overlay.engineeringFeedbackLastScreenshotBytes = null
            overlay.engineeringFeedbackLastAtMs = 0L
            overlay.engineeringFeedbackAfterLastNav = false
            overlay.applyEngineeringScreenshot(null)
            overlay.applyServerMessageFromLock(false, null)
        }
        lockOverlay = null
        // The shared lock state is left to a newer instance, and to the one that a configuration
        // change recreates.
        lockController?.takeIf { registered && !isChangingConfigurations }?.let { ctrl ->
            ctrl.overlay = null
            // Сбрасываем общее состояние блокировки; монитор останавливаем,
            // только если блокировка была активна.
            val hadPayload = LockScreenState.currentLockPayload != null
            LockScreenState.lockPreviewSetByPackage = null
            LockScreenState.lockPreviewJpeg = null
            LockScreenState.lockEngFeedback = null
            LockScreenState.serverMessageVisible = false
            LockScreenState.serverMessageText = null
            LockScreenState.lockEngPending = false
            LockScreenState.lockEngStatusKey = null
            LockScreenState.lockEngScreenshot = null
            LockScreenState.currentLockPayload = null
            // The payload was read before being nulled above, so the monitor is stopped only when
            // a lock was actually active.
            if (hadPayload) {
                try {
                    ctrl.monitor?.stop()
                } catch (e: Exception) {
                    // Ошибка остановки не мешает уничтожению activity.
                }
            }
        }
        lockController = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        refreshOverlay()
    }

    override fun onResume() {
        super.onResume()
        // Visibility tracks the resumed state and is cleared again in onPause and onDestroy.
        LockScreenState.isLockActivityVisible = true
    }

    override fun onPause() {
        LockScreenState.isLockActivityVisible = false
        super.onPause()
    }

    // ─── Overlay state ────────────────────────────────────────────────────────

    fun refreshOverlay() {
        // Both the overlay and a payload are needed; otherwise the current view stays as it is.
        val overlay = lockOverlay ?: return
        val p = LockScreenState.currentLockPayload ?: return

        lockController?.useOverlay(overlay)
        overlay.applyPolicyPayload(p)
        // Stored screenshot bytes are wrapped for display; when none are stored, null clears the
        // image.
        overlay.applyEngineeringScreenshot(LockScreenState.lockEngScreenshot?.let { DrawableFactory(it, 19, this) })
        // The status key is passed only while engineering work is pending.
        if (LockScreenState.lockEngPending) {
            overlay.applyEngineeringProgress(true, LockScreenState.lockEngStatusKey)
        } else {
            overlay.applyEngineeringProgress(false, null)
        }
        // The preview is cleared first, then set again from the stored JPEG and the package that
        // set it.
        overlay.applyPreviewFromLock(null, null)
        lockOverlay?.applyPreviewFromLock(LockScreenState.lockPreviewJpeg, LockScreenState.lockPreviewSetByPackage)
        lockOverlay?.applyEngineeringFeedback(LockScreenState.lockEngFeedback)
        lockOverlay?.applyServerMessageFromLock(LockScreenState.serverMessageVisible, LockScreenState.serverMessageText)
    }
}
