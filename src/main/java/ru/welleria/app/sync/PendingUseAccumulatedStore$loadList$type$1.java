package ru.welleria.app.sync;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import unnamed.PendingUseAccumulated;

/**
 * Keeps List<PendingUseAccumulated> available at runtime for Gson despite type erasure.
 */
public final class PendingUseAccumulatedStore$loadList$type$1 extends TypeToken<List<? extends PendingUseAccumulated>> {
}
