// Stand-in for the VK ID SDK (com.vk.id), which is not served here: the members the app calls only.
package com.vk.id

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams

/**
 * VK sign-in: [authorize] opens VK's sign-in page; VK's answer reaches the app through the
 * callback it passed (a run or a test plays VK's part by calling it).
 */
class VKID private constructor(private val context: Context) {

    fun authorize(owner: LifecycleOwner, callback: VKIDAuthCallback, params: VKIDAuthParams) {
        val uri = Uri.parse("https://id.vk.com/authorize").buildUpon()
            .appendQueryParameter("scope", params.scopes.joinToString(" "))
            .build()
        val starter = owner as? Context ?: context
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (starter === context) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            starter.startActivity(intent)
        } catch (e: Exception) {
            callback.onFail(VKIDAuthFail("Не удалось открыть страницу входа VK: ${e.message}"))
        }
    }

    companion object {
        private var sdk: VKID? = null

        @JvmStatic
        fun init(context: Context) {
            sdk = VKID(context.applicationContext)
        }

        @JvmStatic
        val instance: VKID
            get() = sdk ?: throw IllegalStateException("VKID.init was not called")
    }
}
