package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName
import unnamed.DeviceCacheEntry

/** This device's rules (null when the server holds none) and its unlock PINs. */
data class DeviceStateResponse(
    @SerializedName("device") val device: DeviceCacheEntry? = null,
    @SerializedName("pins") val pins: List<UnlockPinItem> = emptyList()
)
