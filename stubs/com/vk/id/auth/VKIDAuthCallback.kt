// Stand-in for the VK ID SDK (com.vk.id), which is not served here: the members the app calls only.
package com.vk.id.auth

import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail

/** Receives the outcome of a VK sign-in. */
interface VKIDAuthCallback {
    fun onAuth(accessToken: AccessToken)

    fun onFail(fail: VKIDAuthFail)
}
