// Stand-in for the Yandex auth SDK (com.yandex.authsdk), which is not served here: the members the app calls only.
package com.yandex.authsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/**
 * Yandex sign-in as an activity-result contract: it opens Yandex's sign-in page, and the page's
 * result carries the token in [EXTRA_TOKEN] (a run or a test plays the page's part).
 */
class YandexAuthSdk private constructor(val options: YandexAuthOptions) {

    val contract: ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> =
        object : ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
            override fun createIntent(context: Context, input: YandexAuthLoginOptions): Intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://oauth.yandex.ru/authorize?response_type=token"))

            override fun parseResult(resultCode: Int, intent: Intent?): YandexAuthResult {
                val token = intent?.getStringExtra(EXTRA_TOKEN)
                return when {
                    resultCode == Activity.RESULT_OK && !token.isNullOrBlank() -> YandexAuthResult.Success(token)
                    resultCode == Activity.RESULT_CANCELED && intent?.hasExtra(EXTRA_ERROR) != true -> YandexAuthResult.Cancelled
                    else -> YandexAuthResult.Failure(
                        IllegalStateException(intent?.getStringExtra(EXTRA_ERROR) ?: "Яндекс не вернул токен"),
                    )
                }
            }
        }

    companion object {
        const val EXTRA_TOKEN = "com.yandex.authsdk.EXTRA_TOKEN"
        const val EXTRA_ERROR = "com.yandex.authsdk.EXTRA_ERROR"

        @JvmStatic
        fun create(options: YandexAuthOptions): YandexAuthSdk = YandexAuthSdk(options)
    }
}
