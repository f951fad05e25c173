package api

/**
 * Only url is required; field names match snake_case JSON keys as written.
 */
data class MediaItem(
    val url: String,
    val type: String? = null,
    val poster_url: String? = null
)
