package api

/**
 * Every field may be null, so a missing success differs from false.
 */
data class PayResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val order: MallOrderBrief? = null
)
