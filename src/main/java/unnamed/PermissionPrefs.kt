package unnamed

/** Preference keys of the setup prompts. */
object PermissionPrefs {
    /** The "never ask again" key of setup step i; step 4 is the device-owner step. */
    @JvmStatic
    fun neverAskKey(i: Int): String = if (i == 4) "setup_never_ask_device_owner" else "setup_never_ask_step_$i"
}
