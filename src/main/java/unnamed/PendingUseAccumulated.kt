package unnamed

import com.google.gson.annotations.SerializedName

/** An accumulated unlock used offline, waiting to be reported to the server. */
data class PendingUseAccumulated(
    @SerializedName("minutes") val minutes: Int = 0,
    @SerializedName("used_at_ms") val usedAtMs: Long = 0L
)
