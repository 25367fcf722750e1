package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName

/** The signed-in user, as /api/me returns it. */
data class MeResponse(
    @SerializedName("username") val username: String,
    @SerializedName("role") val role: String,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("avatar_source") val avatarSource: String? = null,
    @SerializedName("id") val id: Int? = null
)
