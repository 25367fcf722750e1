package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName

/** An unlock PIN that the parent issued for one of the child's devices. */
data class AdminDeviceUnlockPinItem(
    @SerializedName("device_id") val deviceId: String = "",
    @SerializedName("pin") val pin: String = "",
    @SerializedName("minutes") val minutes: Int = 0
)
