/*
 * Gson type token capturing List<? extends UnlockPinItem>, keeping the element type at runtime.
 */
package ru.welleria.app.sync;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import ru.welleria.app.network.models.UnlockPinItem;

public final class UnlockPinListType extends TypeToken<List<? extends UnlockPinItem>> {
}
