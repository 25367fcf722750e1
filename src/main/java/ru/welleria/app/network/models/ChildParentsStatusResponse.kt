package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName

/** Whether the signed-in child is linked to a parent. */
data class ChildParentsStatusResponse(
    @SerializedName("has_parent") val hasParent: Boolean = false
)
