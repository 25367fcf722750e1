package ru.welleria.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import org.robolectric.Shadows.shadowOf
import unnamed.BaseUrlRegistry
import java.net.BindException
import java.util.Base64

/** The host's part in tests and runs: the server stand-in, Google's account screen, the main looper. */
object AppHost {
    val app: InloApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts the server stand-in on the port of the first server_urls address, with no state.
     * While another run on this machine holds the port, it waits for it.
     */
    fun startServer() {
        val end = System.currentTimeMillis() + 300_000
        while (true) try {
            BackendServer.start(BaseUrlRegistry.urls.first())
            break
        } catch (e: BindException) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(500)
        }
        BackendServer.reset()
    }

    /** Runs the main looper until the condition holds (background work finishes meanwhile). */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }

    /**
     * Lets the test's background work (server calls, and their follow-ups on the main thread)
     * finish inside the test, so none of it runs into the next test.
     */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The screens that the app asked the host to open since the last call. */
    fun openedScreens(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }
        .mapNotNull { it.component?.className?.substringAfterLast('.') }.toList()

    /**
     * Google's account screen: answers the activity's open sign-in request with the account of
     * the email (an ID token for the requested client id), or with a status code.
     */
    fun answerGoogleSignIn(activity: Activity, email: String?, status: Int = 0, expiresInSec: Long = 3600) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val data = Intent()
        if (status != 0) data.putExtra("googleSignInStatus", status)
        else data.putExtra("googleSignInAccount", Bundle().apply {
            if (email != null) putString("idToken", idToken(request.getStringExtra("serverClientId"), email, expiresInSec))
        })
        shadowOf(activity).receiveResult(request, if (status == 0) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    }

    fun idToken(clientId: String?, email: String, expiresInSec: Long): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val exp = System.currentTimeMillis() / 1000 + expiresInSec
        val payload = """{"iss":"https://accounts.google.com","aud":"$clientId","sub":"${email.hashCode()}","email":"$email","exp":$exp}"""
        return enc.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + enc.encodeToString(payload.toByteArray()) + "."
    }

    /** What the screen shows: its visible texts, buttons in brackets, checks with their state. */
    fun describe(activity: Activity): String = buildString {
        appendLine("== ${activity.javaClass.simpleName}")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            when {
                v is CompoundButton -> appendLine((if (v.isChecked) "(x) " else "( ) ") + v.text)
                v is Button -> appendLine("[${v.text}]")
                v is TextView && v.text.isNotBlank() -> appendLine(v.text)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
    }
}
