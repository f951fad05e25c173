package api

/** Cart response. */
data class MallCartResponse(
    val success: Boolean = false,
    val message: String? = null,
    val items: List<MallCartItem>? = null
)
