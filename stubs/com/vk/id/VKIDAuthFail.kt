// Stand-in for the VK ID SDK (com.vk.id), which is not served here: the members the app calls only.
package com.vk.id

/** Why a VK sign-in failed, in words for the user. */
open class VKIDAuthFail(val description: String) {
    override fun toString(): String = "VKIDAuthFail($description)"
}
