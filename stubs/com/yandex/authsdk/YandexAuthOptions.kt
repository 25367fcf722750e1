// Stand-in for the Yandex auth SDK (com.yandex.authsdk), which is not served here: the members the app calls only.
package com.yandex.authsdk

import android.content.Context

/** The app's Yandex sign-in settings. */
class YandexAuthOptions(val context: Context)
