/*
 * Order detail reply that pairs one order with its line items.
 */
package api

data class MallOrderDetailResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val order: MallOrder? = null,
    val items: List<MallOrderItem>? = null
)
