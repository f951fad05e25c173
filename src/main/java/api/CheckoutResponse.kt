/*
 * Checkout reply; all fields are nullable and default to null, including the order summary.
 */
package api

data class CheckoutResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val order: MallOrderBrief? = null,
)
