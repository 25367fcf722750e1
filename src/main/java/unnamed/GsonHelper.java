package unnamed;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/** Gson. */
public final class GsonHelper {

    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
