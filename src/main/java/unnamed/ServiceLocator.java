package unnamed;

/** The server addresses, as the screens read them. */
public final class ServiceLocator {

    private ServiceLocator() {
    }

    public static String baseUrl() {
        return NetworkClient.baseUrl();
    }

    public static String currentEndpoint() {
        return NetworkClient.currentEndpoint();
    }
}
