/*
 * Gson type token that captures List<? extends Integer> for deserialization.
 */
package ru.welleria.app.sync;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class IntegerListType extends TypeToken<List<? extends Integer>> {
}
