/*
 * Wraps a merchant lookup: success flag, optional message, and a merchant that may be null.
 */
package api

data class MallMerchantResponse(
    val success: Boolean = false,
    val message: String? = null,
    val merchant: MallMerchant? = null
)
