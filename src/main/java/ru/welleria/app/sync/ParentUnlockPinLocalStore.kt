package ru.welleria.app.sync

import ru.welleria.app.network.models.AdminDeviceUnlockPinItem
import ru.welleria.app.network.models.UnlockPinItem
import com.google.gson.annotations.SerializedName

/**
 * Локальный кэш pin-кодов разблокировки родителя.
 */
class ParentUnlockPinLocalStore {

    /**
     * @param adminPins — pin'ы администратора.
     * @param onDevicePins — pin'ы этого устройства.
     */
    data class Entry(
        @SerializedName("admin_pins") val adminPins: List<AdminDeviceUnlockPinItem> = emptyList(),
        @SerializedName("on_device_pins") val onDevicePins: List<UnlockPinItem> = emptyList(),
        @SerializedName("updated_at_ms") val updatedAtMs: Long = 0L
    )

    companion object
}
