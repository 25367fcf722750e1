// Stand-in for the Yandex auth SDK (com.yandex.authsdk), which is not served here: the members the app calls only.
package com.yandex.authsdk

/** The outcome of a Yandex sign-in. */
sealed class YandexAuthResult {
    class Success(val token: String) : YandexAuthResult()

    class Failure(val exception: Exception) : YandexAuthResult()

    object Cancelled : YandexAuthResult()
}
