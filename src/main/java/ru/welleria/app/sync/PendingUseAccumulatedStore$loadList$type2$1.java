package ru.welleria.app.sync;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Keeps List<Integer> available at runtime for Gson despite type erasure.
 */
public final class PendingUseAccumulatedStore$loadList$type2$1 extends TypeToken<List<? extends Integer>> {
}
