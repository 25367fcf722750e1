// Stand-in for the Yandex auth SDK (com.yandex.authsdk), which is not served here: the members the app calls only.
package com.yandex.authsdk

/** Options of one Yandex sign-in; the app uses the defaults. */
class YandexAuthLoginOptions
