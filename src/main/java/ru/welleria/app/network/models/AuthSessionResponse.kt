package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName

/** The server's answer to a sign-in or a code request: the session's user, or where a code went. */
data class AuthSessionResponse(
    @SerializedName("username") val username: String? = null,
    @SerializedName("sent_to") val sentTo: String? = null,
    @SerializedName("expires_in_min") val expiresInMin: Int? = null,
    @SerializedName("resend_after_sec") val resendAfterSec: Int? = null
)
