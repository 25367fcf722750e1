package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName

/**
 * Whether the device is locked now: locked outside the schedule's allowed hours unless a temporary
 * unlock runs. unlockAt is the schedule's next opening time ("HH:mm") while locked.
 */
data class CheckResponse(
    @SerializedName("locked") val locked: Boolean = false,
    @SerializedName("temp_unlock_until") val tempUnlockUntil: String? = null,
    @SerializedName("unlock_at") val unlockAt: String? = null
)
