/*
 * Merchant browse reply holding a success flag, message, count and an optional merchant list.
 */
package api

data class MallMerchantsBrowseResponse(
    val success: Boolean = false,
    val message: String? = null,
    val count: Int = 0,
    val merchants: List<MallMerchantBrowseItem>? = null
)
