package unnamed

/**
 * A Twitter account: its numeric user id (app link) and its handle (web address).
 */
data class TwitterLink(val id: String, val handle: String)
