package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to a password-reset request: "sent" with where the code went, or another
 * status such as "oauth" for an account that signs in through a provider.
 */
data class PasswordResetResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("provider") val provider: String? = null,
    @SerializedName("can_send_code") val canSendCode: Boolean? = null,
    @SerializedName("login") val login: String? = null,
    @SerializedName("sent_to") val sentTo: String? = null,
    @SerializedName("expires_in_min") val expiresInMin: Int? = null,
    @SerializedName("resend_after_sec") val resendAfterSec: Int? = null
)
