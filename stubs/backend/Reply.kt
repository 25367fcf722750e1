package backend

/** Stand-in server's answer: a status, a JSON body and extra headers. */
class Reply(val status: Int, val body: Any?, val headers: Map<String, String> = emptyMap())
