package api

/**
 * Unlike MediaItem, type is required here; poster_url stays optional.
 */
data class MediaLinkPayload(
    val type: String,
    val url: String,
    val poster_url: String? = null
)
