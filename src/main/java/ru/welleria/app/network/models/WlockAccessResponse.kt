package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName

/** Whether the signed-in parent may use the service. */
data class WlockAccessResponse(
    @SerializedName("is_superadmin") val isSuperadmin: Boolean = false,
    @SerializedName("has_access") val hasAccess: Boolean = false
)
