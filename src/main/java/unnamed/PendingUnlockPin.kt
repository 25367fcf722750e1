package unnamed

import com.google.gson.annotations.SerializedName

/** An unlock PIN used offline, waiting to be reported to the server. */
data class PendingUnlockPin(
    @SerializedName("pin") val pin: String = "",
    @SerializedName("used_at_ms") val usedAtMs: Long = 0L
)
