/*
 * Response body holding a success flag that defaults to false and an optional message.
 */
package api

data class MallSimpleMessageResponse(
    val success: Boolean = false,
    val message: String? = null,
)
