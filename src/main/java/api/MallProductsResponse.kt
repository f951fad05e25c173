/*
 * Response envelope for a product list; the list may be null.
 */
package api

data class MallProductsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val products: List<MallProduct>? = null,
)
