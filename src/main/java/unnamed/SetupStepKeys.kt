package unnamed

/** The other version's name for [PermissionPrefs.neverAskKey]: the "never ask again" key of a setup step. */
object SetupStepKeys {
    @JvmStatic
    fun key(i: Int): String = PermissionPrefs.neverAskKey(i)
}
