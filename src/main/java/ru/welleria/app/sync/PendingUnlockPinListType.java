/*
 * Gson type token capturing List<? extends PendingUnlockPin> for deserialization.
 */
package ru.welleria.app.sync;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import unnamed.PendingUnlockPin;

public final class PendingUnlockPinListType extends TypeToken<List<? extends PendingUnlockPin>> {
}
