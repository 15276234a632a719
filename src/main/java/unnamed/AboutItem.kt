package unnamed

/**
 * One About row; icon 0 shows no icon.
 */
data class AboutItem(val id: Int, val title: String, val description: String, val icon: Int = 0)
