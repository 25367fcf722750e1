/*
 * Tests the E2E setup screen and the device-owner info screen it can lead to. E2ESetupActivity is
 * opened with show_mode_choice off, when it applies the default mode at once, or on, when it shows
 * panels that the tests switch between by clicking raw view ids. Mode work runs in the background,
 * so started polls the main looper until the screen launches something. Results are read from two
 * preference files: inlo_prefs holds the mode and completion flags, and inlo_secure holds the
 * identity key pair as Base64 and the pairing secret. Key pairs are checked by recomputing the
 * public key from the stored private key with libsodium.
 */
package ru.welleria.app.ui.setup

import android.app.Activity
import android.app.Application
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.goterl.lazysodium.SodiumJava
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.welleria.app.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SetupScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("inlo_prefs", Context.MODE_PRIVATE)
    private val secure = app.getSharedPreferences("inlo_secure", Context.MODE_PRIVATE)
    /**
     * Class name only, compared against the class of started intents.
     */
    private val portal = "ru.welleria.app.ui.auth.PortalActivity"

    // the five containers: mode choice, (unused) auto panel, own key, generate, enter key
    private val choice = 2131231363
    private val cards = listOf(choice, 2131231370, 2131231369, 2131231367, 2131231368)
    private val status = 2131231199

    private fun open(choose: Boolean): Activity = Robolectric.buildActivity(E2ESetupActivity::class.java,
        Intent(app, E2ESetupActivity::class.java).putExtra("show_mode_choice", choose)).setup().get()
    private fun Activity.click(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown() = cards.filter { findViewById<View>(it).visibility == View.VISIBLE }
    private fun Activity.enabled(id: Int) = findViewById<View>(id).isEnabled
    private fun b64(s: String?) = Base64.decode(s, Base64.NO_WRAP)
    /**
     * crypto_scalarmult_base derives the 32-byte Curve25519 public key from a 32-byte secret, so a
     * stored pair matches only if its public half equals this.
     */
    private fun publicKeyOf(seed: ByteArray) = ByteArray(32).also { SodiumJava().crypto_scalarmult_base(it, seed) }

    /** Runs the main looper until the screen starts another one (the mode jobs work in the background). */
    private fun Activity.started(): Intent {
        // Up to 500 rounds with a 10 ms sleep each, so about five seconds before failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(this).nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("nothing started")
    }

    @Test
    fun withoutTheChoiceTheDefaultModeIsAppliedAtOnce() {
        val first = open(false)
        // Without the choice no panel is shown at all.
        assertEquals(emptyList<Int>(), first.shown())
        assertEquals(portal, first.started().component!!.className)
        assertTrue(first.isFinishing)
        assertEquals("default", prefs.getString("e2e_mode", null))
        assertTrue(prefs.getBoolean("e2e_setup_complete", false))
        val stored = secure.all
        // The stored public key must be the one derived from the stored private key.
        assertArrayEquals(b64(secure.getString("identity_pub_b64", null)),
            publicKeyOf(b64(secure.getString("identity_priv_b64", null))))
        // 22 URL-safe Base64 characters plus two padding signs: 24 characters, the length of 16
        // encoded bytes.
        assertTrue(secure.getString("pairing_secret", null)!!.matches(Regex("[A-Za-z0-9_-]{22}==")))

        assertEquals(portal, open(false).started().component!!.className)
        assertEquals(stored, secure.all) // keys and secret made once, then reused
    }

    @Test
    fun theChoiceShowsOnlyTheChoiceCardAndEachButtonItsOwnPanel() {
        val a = open(true)
        assertEquals(listOf(choice), a.shown())
        // Raw ids of the own-key, generate and enter-key panels.
        val own = 2131231369; val generate = 2131231367; val enter = 2131231368
        // Each row is clicked in order, starting from the state the previous row left, and only
        // the listed panel may be visible after it.
        for ((buttons, panel) in listOf(
            intArrayOf(2131230845) to own, intArrayOf(2131230850) to generate, intArrayOf(2131230851) to own,
            intArrayOf(2131230853) to enter, intArrayOf(2131230854) to own, intArrayOf(2131230856) to choice,
            intArrayOf(2131230845, 2131230853, 2131230863) to choice,
        )) {
            a.click(*buttons)
            assertEquals(listOf(panel), a.shown())
        }
        // Opening the generate panel afresh shows the hint and keeps the view with id 2131230849
        // disabled while no seed exists.
        a.click(2131230845, 2131230850)
        assertEquals(app.getString(R.string.e2e_generate_hint), a.text(status))
        assertFalse(a.enabled(2131230849))

        // "other modes" shows the limited mode and its note, and hides them again
        val views = listOf(2131230864, 2131231330, 2131231331)
        fun visible() = views.map { a.findViewById<View>(it).visibility == View.VISIBLE }
        // Before the toggle only the third view shows; each click of the toggle swaps all three.
        assertEquals(listOf(false, false, true), visible())
        a.click(2131230865)
        assertEquals(listOf(true, true, false), visible())
        a.click(2131230865)
        assertEquals(listOf(false, false, true), visible())
    }

    @Test
    fun paranoidGetsAFreshNameAndSecretOtherModesAreStoredAndOpenThePortal() {
        // A stored secret, so the test can see the paranoid mode replace it.
        secure.edit().putString("pairing_secret", "old").commit()
        val generated = open(true)
        generated.click(2131230845, 2131230850, 2131230847, 2131230849)
        assertEquals(portal, generated.started().component!!.className)
        assertEquals("paranoid", prefs.getString("e2e_mode", null))
        assertTrue(prefs.getBoolean("e2e_setup_complete", false))
        // The device name is the model with spaces turned into underscores, then an underscore: a
        // model "A B" gives a name starting "A_B_".
        assertTrue(prefs.getString("e2e_device_name", null)!!.startsWith(android.os.Build.MODEL.replace(" ", "_") + "_"))
        val secret = secure.getString("pairing_secret", null)
        assertNotEquals("old", secret)

        val entered = open(true)
        entered.click(2131230845, 2131230853)
        // A 32-byte key with every byte 7, as Base64.
        entered.findViewById<EditText>(2131231191).setText(Base64.encodeToString(ByteArray(32) { 7 }, Base64.NO_WRAP))
        entered.click(2131230848, 2131230855)
        assertEquals(portal, entered.started().component!!.className)
        // Entering a key also replaces the pairing secret.
        assertNotEquals(secret, secure.getString("pairing_secret", null))

        // Cleared so the limited mode's flags are seen to be written afresh.
        prefs.edit().clear().commit()
        val limited = open(true)
        limited.click(2131230865, 2131230864)
        assertEquals(portal, limited.started().component!!.className)
        assertTrue(limited.isFinishing)
        assertEquals("limited", prefs.getString("e2e_mode", null))
        assertTrue(prefs.getBoolean("e2e_setup_complete", false))
    }

    @Test
    fun aSeedIsStoredAsThePrivateKeyShownAndCopiedUnlessItCannotBeStored() {
        val screen = Robolectric.buildActivity(E2ESetupActivity::class.java,
            Intent(app, E2ESetupActivity::class.java).putExtra("show_mode_choice", true)).setup()
        val a = screen.get()
        a.click(2131230845, 2131230850, 2131230847)
        // The status view shows the generated seed as Base64, and that seed is stored as the
        // private key.
        val seed = a.text(status)
        assertEquals(seed, secure.getString("identity_priv_b64", null))
        assertArrayEquals(publicKeyOf(b64(seed)), b64(secure.getString("identity_pub_b64", null)))
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        val clip = clipboard.primaryClip!!
        assertEquals(seed, clip.getItemAt(0).text.toString())
        // The clip is flagged sensitive through its description extras.
        assertTrue(clip.description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        assertTrue(a.enabled(2131230849))

        val input = a.findViewById<EditText>(2131231191)
        val typed = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)
        a.click(2131230851, 2131230853)
        // A leading space and a trailing newline are trimmed before the key is checked and stored.
        input.setText(" $typed\n")
        a.click(2131230848)
        assertEquals(typed, a.text(status))
        assertEquals(typed, secure.getString("identity_priv_b64", null))
        assertTrue(a.enabled(2131230855))
        // Rejected are text that is not Base64 and valid Base64 of 16 bytes instead of 32; the
        // stored key keeps its last good value.
        for (bad in listOf("не ключ", Base64.encodeToString(ByteArray(16), Base64.NO_WRAP))) {
            input.setText(bad)
            a.click(2131230848)
            assertEquals(app.getString(R.string.e2e_seed_invalid), a.text(status))
            assertEquals(typed, secure.getString("identity_priv_b64", null))
            assertFalse(a.enabled(2131230855))
        }

        // the store's file is taken by folders, so the write fails
        val file = File(app.dataDir, "shared_prefs/inlo_secure.xml")
        // Each path is deleted and replaced by a folder with a child folder, so no file can be
        // written there.
        for (f in listOf(file, File(file.path + ".bak"))) {
            f.delete(); File(f, "x").mkdirs()
        }
        a.click(2131230851, 2131230850, 2131230847)
        // A failed write is reported in a toast, and the panel returns to its hint with the view
        // 2131230849 disabled again.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Seed не удалось записать"))
        assertEquals(app.getString(R.string.e2e_generate_hint), a.text(status))
        assertFalse(a.enabled(2131230849))

        // the copied seed leaves the clipboard with the screen
        a.finish()
        screen.destroy()
        // An empty clip counts as cleared, as does no clip at all.
        assertNull(clipboard.primaryClip?.getItemAt(0)?.text?.takeIf { it.isNotEmpty() })
    }

    @Test
    fun theDeviceOwnerScreenFromSetupAndOtherwise() {
        val setup = open(true)
        // From setup, this click opens the device-owner screen with from_setup set and finishes
        // the setup screen.
        setup.click(2131230852)
        val intent = setup.started()
        assertTrue(setup.isFinishing)
        assertTrue(intent.getBooleanExtra("from_setup", false))

        val fromSetup = Robolectric.buildActivity(DeviceOwnerInfoActivity::class.java, intent).setup().get()
        // The instructions are expected to contain this server root in three links, together with
        // the package name.
        val base = "http://localhost:18080"
        assertEquals(app.getString(R.string.device_owner_instructions, app.packageName, "$base/install",
            "$base/download/set_device_owner.ps1", "$base/download/remove_device_owner.ps1"), fromSetup.text(2131230946))
        assertEquals(app.getString(R.string.device_owner_continue), fromSetup.text(2131230945))
        fromSetup.click(2131230945)
        assertEquals(portal, fromSetup.started().component!!.className)
        assertTrue(fromSetup.isFinishing)
        // Continuing from setup opens the portal and records that the info was shown.
        assertTrue(prefs.getBoolean("device_owner_info_after_setup_done", false))

        prefs.edit().clear().commit()
        // Without from_setup the button reads as back, and both it and the back key close the
        // screen without starting anything or setting the flag.
        val plain = Robolectric.buildActivity(DeviceOwnerInfoActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.device_owner_back), plain.text(2131230945))
        plain.click(2131230945)
        val back = Robolectric.buildActivity(DeviceOwnerInfoActivity::class.java, intent).setup().get()
        back.onBackPressedDispatcher.onBackPressed()
        for (a in listOf(plain, back)) {
            assertTrue(a.isFinishing)
            assertNull(shadowOf(a).nextStartedActivity)
        }
        assertFalse(prefs.contains("device_owner_info_after_setup_done"))
    }
}
