package backend

/** Stand-in server's error answer: {"detail": detail} with the status code and extra headers. */
class HttpError(val code: Int, val detail: Any, val headers: Map<String, String> = emptyMap()) :
    RuntimeException(detail.toString())
