package unnamed

/** Whether Google's sign-in screen is open over the app (the lock overlay then stands aside). */
object GoogleUiState {
    @JvmStatic
    @Volatile
    var externalUiActive = false
}
