/*
 * Order list reply with a success flag, a message and an optional list of orders.
 */
package api

data class MallOrdersResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val orders: List<MallOrder>? = null
)
