package unnamed

/** The other version's name for NetworkClient's cookie store. */
typealias CookieJarStore = SessionCookieJar
