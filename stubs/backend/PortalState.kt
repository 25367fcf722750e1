package backend

/** Stand-in server's state behind the portal's routes: device rules and parents' pending invites. */
class PortalState {
    /** Device id to its rules. */
    val rules = mutableMapOf<String, DeviceRules>()
    /** Parent id to the ids of the children that invited that parent. */
    val invites = mutableMapOf<Int, MutableList<Int>>()

    @Synchronized
    fun reset() {
        rules.clear(); invites.clear()
    }
}
