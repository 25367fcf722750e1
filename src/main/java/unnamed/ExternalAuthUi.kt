package unnamed

/** The other version's name for [GoogleUiState.externalUiActive]: a sign-in screen is open over the app. */
object ExternalAuthUi {
    @JvmStatic
    var inProgress: Boolean
        get() = GoogleUiState.externalUiActive
        set(value) {
            GoogleUiState.externalUiActive = value
        }
}
