package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName

/** One child of the signed-in parent. */
data class AdminChild(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("username") val username: String? = null
)
