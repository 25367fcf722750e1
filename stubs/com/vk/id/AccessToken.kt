// Stand-in for the VK ID SDK (com.vk.id), which is not served here: the members the app calls only.
package com.vk.id

/** The token that a VK sign-in hands to the app's callback. */
class AccessToken(val token: String)
