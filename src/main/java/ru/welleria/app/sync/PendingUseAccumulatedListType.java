/*
 * Gson type token capturing List<? extends PendingUseAccumulated> for deserializing such lists.
 */
package ru.welleria.app.sync;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import unnamed.PendingUseAccumulated;

public final class PendingUseAccumulatedListType extends TypeToken<List<? extends PendingUseAccumulated>> {
}
