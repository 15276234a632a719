package unnamed

/**
 * A Facebook page: its numeric id (app link) and its name (web address).
 */
data class FacebookLink(val id: String, val name: String)
