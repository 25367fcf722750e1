package ru.welleria.app.network.models

import com.google.gson.annotations.SerializedName

/** A one-time PIN that unlocks this device for a number of minutes. */
data class UnlockPinItem(
    @SerializedName("pin") val pin: String = "",
    @SerializedName("minutes") val minutes: Int = 0
)
