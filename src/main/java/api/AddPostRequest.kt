/*
 * Holds a user id, title, content and a list of media link payloads.
 */
package api

data class AddPostRequest(
    val user_id: String,
    val title: String,
    val content: String,
    val media_links: List<MediaLinkPayload>
)
