/*
 * Response envelope for a single product lookup; product may be absent.
 */
package api

data class MallProductDetailResponse(
    val success: Boolean = false,
    val message: String? = null,
    val product: MallProduct? = null,
)
