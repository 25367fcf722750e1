package ru.welleria.app.sync

import ru.welleria.app.network.models.AdminDeviceUnlockPinItem
import ru.welleria.app.network.models.UnlockPinItem
import unnamed.un3

/**
 * Локальный кэш pin-кодов разблокировки родителя.
 */
class ParentUnlockPinLocalStore {

    /**
     * @param adminPins — pin'ы администратора.
     * @param onDevicePins — pin'ы этого устройства.
     */
    data class Entry(
        @un3("admin_pins") val adminPins: List<AdminDeviceUnlockPinItem> = emptyList(),
        @un3("on_device_pins") val onDevicePins: List<UnlockPinItem> = emptyList(),
        @un3("updated_at_ms") val updatedAtMs: Long = 0L
    )

    companion object
}
