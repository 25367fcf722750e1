// Stand-in for the VK ID SDK (com.vk.id), which is not served here: the members the app calls only.
package com.vk.id.auth

/** What a VK sign-in asks for: the scopes. */
class VKIDAuthParams private constructor(val scopes: Set<String>) {
    class Builder {
        var scopes: Set<String> = emptySet()

        fun build(): VKIDAuthParams = VKIDAuthParams(scopes)
    }
}
