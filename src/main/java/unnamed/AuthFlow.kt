package unnamed

/** Which part of the other version's login screen is showing: the choice, the login or the registration. */
enum class AuthFlow { CHOICE, LOGIN, REGISTER }
