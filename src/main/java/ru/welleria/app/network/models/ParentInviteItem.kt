package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName

/** A child's pending invitation to the signed-in parent. */
data class ParentInviteItem(
    @SerializedName("child_id") val childId: Int = 0,
    @SerializedName("child_username") val childUsername: String = ""
)
