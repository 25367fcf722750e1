package unnamed;

/** Joins a server address and a path. */
public final class PathUtils {

    private PathUtils() {
    }

    public static String join(String base, String path) {
        return base + path;
    }
}
