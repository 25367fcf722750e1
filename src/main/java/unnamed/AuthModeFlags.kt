package unnamed

/** What a sign-in on the other version's login screen is for: a login, or registering a parent or a child. */
data class AuthModeFlags(val loginOnly: Boolean, val registerAsParent: Boolean, val registerAsChild: Boolean)
