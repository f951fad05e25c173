/*
 * One order line read from JSON, with SerializedName mapping snake_case keys; orderId and
 * productId refer to other records by id.
 */
package api

import com.google.gson.annotations.SerializedName

data class MallOrderItem(
    val id: Long? = null,
    @SerializedName("order_id") val orderId: Long? = null,
    @SerializedName("product_id") val productId: Long? = null,
    @SerializedName("product_name") val productName: String? = null,
    @SerializedName("unit_price") val unitPrice: Double? = null,
    val quantity: Int? = null,
    val unit: String? = null
)
